/*
 * Adapts the WebDAV API client to the Subversion directory interface. Deletes pass straight
 * through, while a successful move also builds an SVNKit repository handle for the project's new
 * URL.
 */
package backlog.port.adapter.subversion

import javax.inject.Inject

import backlog.domain.model.BacklogUrl
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.licence.Licence
import backlog.domain.model.project.Project
import backlog.domain.model.space.Space
import backlog.domain.model.space.User
import backlog.domain.model.subversion.SubversionDirectoryClient
import backlog.port.adapter.webdav.WebdavAPIClient
import org.tmatesoft.svn.core.SVNURL
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory
import org.tmatesoft.svn.core.io.SVNRepositoryFactory

class SubversionWebDAVClient @Inject() (
  webdavAPIClient: WebdavAPIClient,
  configuration: BacklogConfiguration)
    extends SubversionDirectoryClient {

  // SVNKit opens http(s) repository URLs through its DAV factory.
  DAVRepositoryFactory.setup()

  /**
   * Any status other than 200 from the API is returned unchanged. On 200 the new repository URL is
   * parsed and opened, for example the space URL plus /svn/ABC for key ABC, and the created handle
   * is discarded. A malformed URL throws SVNException instead of returning.
   */
  override def moveSVN(space: Space, licence: Licence, oldProject: Project, modifiedProject: Project, user: User): Int = {
    webdavAPIClient.moveSVN(space, licence, oldProject, modifiedProject, user) match {
      case 200 =>
        val url = SVNURL.parseURIDecoded(BacklogUrl.spaceUrl(space, configuration) + "/svn/" + modifiedProject.projectKey)
        SVNRepositoryFactory.create(url)
        200
      case status: Int => status
    }

  }

  override def deleteSVN(space: Space, licence: Licence, project: Project, user: User): Int = {
    webdavAPIClient.deleteSVN(space, licence, project, user)
  }

}
