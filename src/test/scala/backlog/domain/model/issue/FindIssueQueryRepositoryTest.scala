/*
 * Checks buildKey, a concrete method of the FindIssueQueryRepository trait, on a stub whose
 * abstract methods do nothing. The key must be stable for one user and project and differ between
 * pairs.
 */
package backlog.domain.model.issue

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.Future

class FindIssueQueryRepositoryTest {

  private val repository = new FindIssueQueryRepository {
    def optQueryTextOfUserAndProject(userId: UserId, projectId: ProjectId): Future[Option[String]] = Future.successful(None)
    def store(userId: UserId, projectId: ProjectId, queryText: String): Future[String] = Future.successful(queryText)
  }

  @Test
  def sameUserAndProjectGiveTheSameKey(): Unit =
    assertEquals(repository.buildKey(UserId(7), ProjectId(3)), repository.buildKey(UserId(7), ProjectId(3)))

  @Test
  def eachUserAndProjectHasItsOwnKey(): Unit = {
    // Plain concatenation would give "123" for both (1, 23) and (12, 3), and (1, 2) and (2, 1)
    // test that order matters.
    val keys = Seq((1, 23), (12, 3), (23, 1), (1, 2), (2, 1))
      .map { case (u, p) => repository.buildKey(UserId(u), ProjectId(p)) }
    assertEquals(keys.size, keys.distinct.size)
  }
}
