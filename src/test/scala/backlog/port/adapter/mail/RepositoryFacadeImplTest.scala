/*
 * Checks RepositoryFacadeImpl's lookups against rows inserted through MailTestRows. Each test
 * instance gets a fresh space id and project key and creates its project while being built, so
 * tests don't see each other's rows. Lookups that find nothing behave in two ways. getProject and
 * getStatusByName fail with NoSuchElementException. getServiceType and the find…AndName methods
 * return null, and the list methods return an empty result for a null space.
 */
package backlog.port.adapter.mail

import backlog.TestServers
import backlog.port.adapter.FileStores.failure
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class RepositoryFacadeImplTest {

  private val facade = TestServers.instance[RepositoryFacadeImpl]
  private val spaceId = TestServers.unique()
  private val key = s"RF${TestServers.unique()}"
  /**
   * Created during construction, and JUnit builds a new instance for each test by default, so
   * every test has its own project.
   */
  private val projectId = MailTestRows.project(spaceId, key)

  @Test
  def projectsOfTheSpaceArchivedIncluded(): Unit = {
    val archived = MailTestRows.project(spaceId, key + "A", archived = true)
    val project = facade.getProject(projectId)
    assertEquals((projectId, spaceId, key, s"Project $key"), (project.getId, project.getSpaceId, project.getKey, project.getName))
    // Archived projects are still listed, in insertion order: the first project, then the archived
    // one.
    assertEquals(List(projectId, archived), facade.getProjects(spaceId).asScala.map(_.getId).toList)
    assertTrue(facade.getProjects(null).isEmpty)
    assertEquals(classOf[NoSuchElementException], failure(facade.getProject(-1)).getClass)
  }

  @Test
  def serviceTypeOfATargetOrNull(): Unit = {
    val target = s"target-${TestServers.unique()}"
    val id = MailTestRows.serviceType(target, "/prefix")
    val serviceType = facade.getServiceType(target)
    assertEquals((id, "/prefix"), (serviceType.getId, serviceType.getPrefixPath))
    assertNull(facade.getServiceType(target + "-none"))
  }

  @Test
  def pageNamesAndGitRepositories(): Unit = {
    MailTestRows.page(spaceId, projectId, "Home")
    MailTestRows.page(spaceId, projectId, "Guide/Start")
    val repositoryId = MailTestRows.gitRepository(projectId, "app")
    assertEquals(Set("Home", "Guide/Start"), facade.getPageNamesByProjectId(projectId).asScala.toSet)
    assertEquals(List((repositoryId, "app")),
      facade.getGitRepositories(spaceId).asScala.map(r => (r.getId, r.getName)).toList)
    assertTrue(facade.getGitRepositories(null).isEmpty)
  }

  @Test
  def attachmentsByOwnerAndNameOrNull(): Unit = {
    // The same id serves as issue, page and pull-request owner, so each find must read only its
    // own table. The sizes 3, 4 and 5 show which table answered.
    val owner = TestServers.unique()
    val issueAttachment = MailTestRows.issueAttachment(owner, "a.png")
    val pageAttachment = MailTestRows.pageAttachment(owner, "a.png")
    val pullRequestAttachment = MailTestRows.pullRequestAttachment(owner, "a.png")
    val a = facade.findByIssueIdAndName(owner, "a.png")
    assertEquals((issueAttachment, owner, "a.png", 3L), (a.getId, a.getIssueId, a.getName, a.getSize))
    val p = facade.findByPageIdAndName(owner, "a.png")
    assertEquals((pageAttachment, owner, "a.png", 4L), (p.getId, p.getPageId, p.getName, p.getSize))
    val r = facade.findByPullRequestIdAndName(owner, "a.png")
    assertEquals((pullRequestAttachment, owner, "a.png", 5L), (r.getId, r.getPullRequestId, r.getName, r.getSize))
    assertNull(facade.findByIssueIdAndName(owner, "b.png"))
    assertNull(facade.findByPageIdAndName(owner, "b.png"))
    // owner + 1 owns no attachment, so even the right name finds nothing.
    assertNull(facade.findByPullRequestIdAndName(owner + 1, "a.png"))
  }

  @Test
  def statusByName(): Unit = {
    // Relies on status rows already in the database, not on rows this test inserts.
    assertEquals(2, facade.getStatusByName("In Progress").getId)
    assertEquals(classOf[NoSuchElementException], failure(facade.getStatusByName("Unknown")).getClass)
  }
}
