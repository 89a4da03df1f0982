/*
 * Runs one scenario against two bindings of FindIssueQueryRepository: the default injector's
 * instance, and the instance from an injector with Redis enabled, which must be a
 * FindIssueQueryRepositoryOnRedis. The scenario reads an empty slot and stores a query text. It
 * then checks that writes for a neighbouring project or user leave it alone, and that a second
 * store replaces the first.
 */
package backlog.port.adapter.persistence

import backlog.TestServers
import backlog.TestServers.{ await, unique }
import backlog.domain.model.issue.FindIssueQueryRepository
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The last issue search of each user in each project, in memory and in Redis (127.0.0.1:6379), as redis.enable binds them. */
class FindIssueQueryRepositoriesTest {

  private def keepsTheLastQueryOfEachUserAndProject(repo: FindIssueQueryRepository): Unit = {
    // Fresh ids from unique() keep runs apart, so the first read can expect None.
    val (u, p) = (UserId(unique()), ProjectId(unique()))
    assertEquals(None, await(repo.optQueryTextOfUserAndProject(u, p)))
    assertEquals("statusId=1", await(repo.store(u, p, "statusId=1")))
    // The ids one above p and u are neighbours; their writes must not change what is read back for
    // (u, p).
    await(repo.store(u, ProjectId(p.value + 1), "other project"))
    await(repo.store(UserId(u.value + 1), p, "other user"))
    assertEquals(Some("statusId=1"), await(repo.optQueryTextOfUserAndProject(u, p)))
    await(repo.store(u, p, "statusId=2&sort=updated"))
    assertEquals(Some("statusId=2&sort=updated"), await(repo.optQueryTextOfUserAndProject(u, p)))
  }

  @Test def inMemory(): Unit = keepsTheLastQueryOfEachUserAndProject(TestServers.instance[FindIssueQueryRepository])

  @Test def inRedis(): Unit = {
    val repo = TestServers.injectorWith("backlog.redis.enable = true").getInstance(classOf[FindIssueQueryRepository])
    assertTrue(repo.isInstanceOf[FindIssueQueryRepositoryOnRedis])
    keepsTheLastQueryOfEachUserAndProject(repo)
  }
}
