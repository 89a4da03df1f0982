/*
 * Keeps each user's saved issue query text per project in a TrieMap held by this instance, keyed
 * by buildKey(userId, projectId), so the texts last only as long as the instance. Lookups and
 * stores run as Futures on contexts.dbOperations, and a store under an existing key replaces the
 * old text.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject
import backlog.support.Contexts
import backlog.domain.model.issue.FindIssueQueryRepository
import scala.collection.mutable
import scala.collection.concurrent.TrieMap
import scala.concurrent.Future
import backlog.domain.model.space.UserId
import backlog.domain.model.project.ProjectId

class FindIssueQueryRepositoryOnMemory @Inject()
(
  contexts: Contexts
  ) extends FindIssueQueryRepository {

  /**
   * A TrieMap allows concurrent reads and writes, so Futures running at once on dbOperations can
   * use it together.
   */
  val underlying: mutable.Map[String, String] = TrieMap.empty[String, String]

  override def optQueryTextOfUserAndProject(userId: UserId,
                                            projectId: ProjectId): Future[Option[String]] =
    Future {
      underlying.get(buildKey(userId, projectId))
    }(contexts.dbOperations)

  override def store(userId: UserId, projectId: ProjectId, queryText: String): Future[String] =
    Future {
      underlying.put(buildKey(userId, projectId), queryText)
      queryText
    }(contexts.dbOperations)
}
