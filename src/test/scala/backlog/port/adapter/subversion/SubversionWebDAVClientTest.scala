/*
 * Creates a project's Subversion repository through the WebDAV API client, then moves and deletes
 * it with the Subversion client. Each step is checked by reading the latest revision over HTTP
 * with SVNKit. A newly created repository is at revision 0. Once it is moved or deleted, reading
 * at the old key fails, and repeating the move or delete gives 404.
 */
package backlog.port.adapter.subversion

import backlog.TestServers
import backlog.domain.model.project.Project
import backlog.port.adapter.ClientFixtures._
import backlog.port.adapter.webdav.{ WebdavAPIClient, WebdavHostMap }
import backlog.support.PackageSupport
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager
import org.tmatesoft.svn.core.io.SVNRepositoryFactory
import org.tmatesoft.svn.core.{ SVNException, SVNURL }

import scala.util.Try

/** Subversion repositories made, moved and deleted by the project API and served by mod_dav_svn. */
class SubversionWebDAVClientTest {

  /** The latest revision of the project's repository, read over http through SVNKit. */
  private def latestRevision(p: Project): Try[Long] = Try {
    // This looks up the space's WebDAV host and port. If the space has none, get throws inside the
    // Try, so the result is a failure rather than an exception.
    val host = TestServers.instance[WebdavHostMap].get(space.spaceKey).get
    val repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(s"http://${host.host}:${host.port}/svn/${p.projectKey}"))
    repository.setAuthenticationManager(
      BasicAuthenticationManager.newInstance(user.userId, PackageSupport.INTERNAL_MASTER_PASSWORD.toCharArray))
    // closeSession runs even when the read throws.
    try repository.getLatestRevision finally repository.closeSession()
  }

  @Test def repositoryIsCreatedMovedAndDeleted(): Unit = {
    val client = TestServers.instance[SubversionWebDAVClient]
    val p = project()
    val moved = p.copy(projectKey = p.projectKey + "M")
    assertEquals(201, TestServers.instance[WebdavAPIClient].createSVN(space, licence(), p, user))
    assertEquals(0L, latestRevision(p).get)

    assertEquals(200, client.moveSVN(space, licence(), p, moved, user))
    assertEquals(0L, latestRevision(moved).get)
    // The old key no longer resolves, and SVNKit reports this as an SVNException.
    assertTrue(latestRevision(p).failed.get.isInstanceOf[SVNException])
    // The source is gone, so a second move gives 404.
    assertEquals(404, client.moveSVN(space, licence(), p, moved, user))

    assertEquals(200, client.deleteSVN(space, licence(), moved, user))
    assertTrue(latestRevision(moved).isFailure)
    assertEquals(404, client.deleteSVN(space, licence(), moved, user))
  }
}
