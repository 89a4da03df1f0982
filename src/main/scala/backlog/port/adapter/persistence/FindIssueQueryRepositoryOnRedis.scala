package backlog.port.adapter.persistence

import javax.inject.Inject
import backlog.support.Contexts
import backlog.port.adapter.redis.Redis
import scala.concurrent.Future
import backlog.domain.model.space.UserId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.issue.FindIssueQueryRepository

class FindIssueQueryRepositoryOnRedis @Inject()
(
  contexts: Contexts,
  redis: Redis
  ) extends FindIssueQueryRepository {

  /**
   * 30 × 24 × 3600 = 2592000 seconds.
   */
  val defaultExpiredSec = 2592000 // 30 days

  override def optQueryTextOfUserAndProject(userId: UserId, projectId: ProjectId): Future[Option[String]] =
    Future {
      // Reads pass the same expiry as writes.
      redis.get[String](buildKey(userId, projectId), Some(defaultExpiredSec))
    }(contexts.dbOperations)

  override def store(userId: UserId, projectId: ProjectId, queryText: String): Future[String] =
    Future {
      // Storing again for the same user and project replaces the text under that key (Redis.store
      // writes only an absent key, so the old text is deleted first).
      redis.del(buildKey(userId, projectId))
      redis.store(buildKey(userId, projectId), queryText, Some(defaultExpiredSec))
      queryText
    }(contexts.dbOperations)
}
