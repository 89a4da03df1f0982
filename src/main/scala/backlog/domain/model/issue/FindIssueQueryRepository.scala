package backlog.domain.model.issue

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId

import scala.concurrent.Future

/** Keeps the last issue search (as query text) of each user in each project. */
trait FindIssueQueryRepository {
  def optQueryTextOfUserAndProject(userId: UserId, projectId: ProjectId): Future[Option[String]]
  def store(userId: UserId, projectId: ProjectId, queryText: String): Future[String]

  /** The key a user's query text for a project is stored under: one key per user and project. */
  def buildKey(userId: UserId, projectId: ProjectId): String =
    s"findIssueQuery:${userId.value}:${projectId.value}"
}
