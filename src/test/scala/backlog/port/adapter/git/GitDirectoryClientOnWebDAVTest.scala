/*
 * Creates a project's git folder through the WebDAV host's project API. It then checks that
 * moveGit and deleteGit each answer 200 once and 404 when repeated on a folder already gone.
 */
package backlog.port.adapter.git

import backlog.TestServers
import backlog.port.adapter.ClientFixtures._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** A project's git folder on the WebDAV host, moved and deleted through the project API. */
class GitDirectoryClientOnWebDAVTest {

  @Test def projectGitFolderIsMovedAndDeleted(): Unit = {
    val client = TestServers.instance[GitDirectoryClientOnWebDAV]
    val p = project()
    val moved = p.copy(projectKey = p.projectKey + "M")
    // The folder must exist before it can be moved.
    assertEquals(201, apiPost("git", "create", p.projectKey))
    assertEquals(200, client.moveGit(space, licence(), p, moved, user))
    assertEquals(404, client.moveGit(space, licence(), p, moved, user))
    assertEquals(200, client.deleteGit(space, licence(), moved, user))
    assertEquals(404, client.deleteGit(space, licence(), moved, user))
  }
}
