/*
 * Implements the git directory operations by passing each call, with its arguments unchanged, to
 * the WebDAV API client. The integer that client returns is handed back as is, with no checking or
 * translation here.
 */
package backlog.port.adapter.git

import backlog.domain.model.project.Project
import javax.inject.Inject
import backlog.domain.model.git.GitDirectoryClient
import backlog.domain.model.licence.Licence
import backlog.domain.model.space.{Space, User}
import backlog.port.adapter.webdav.WebdavAPIClient

class GitDirectoryClientOnWebDAV @Inject()(
  webdavAPIClient: WebdavAPIClient
) extends GitDirectoryClient {

  override def moveGit(space: Space, licence: Licence, oldProject: Project, modifiedProject: Project, user: User): Int =
    webdavAPIClient.moveGit(space, licence, oldProject, modifiedProject, user)

  override def deleteGit(space: Space, licence: Licence, project: Project, user: User): Int =
    webdavAPIClient.deleteGit(space, licence, project, user)

}
