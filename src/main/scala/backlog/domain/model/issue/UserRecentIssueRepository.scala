/*
 * Persistence contract for the issues users have recently viewed, each entry keyed by user,
 * project and issue. Entries are read singly or as an offset-paged list per user, and removed
 * singly, for all of a user's entries in one project, or by a list of projects.
 */
package backlog.domain.model.issue

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.support.{IOContext, OffsetPagination}

import scala.concurrent.Future

trait UserRecentIssueRepository {
  def optUserRecentIssue(userId: UserId, projectId: ProjectId, issueId: IssueId)(implicit io: IOContext): Future[Option[UserRecentIssue]]
  def recentlyViewedIssues(userId: UserId, pagination: OffsetPagination)(implicit io: IOContext): Future[List[UserRecentIssue]]
  def add(userRecentIssue: UserRecentIssue)(implicit io: IOContext): Future[UserRecentIssue]
  def remove(userId: UserId, projectId: ProjectId, issueId: IssueId)(implicit io: IOContext): Future[Unit]
  def remove(userId: UserId, projectId: ProjectId)(implicit io: IOContext): Future[Unit]
  def removeNotProjectUser(projectIds: List[ProjectId])(implicit io: IOContext): Future[Unit]
}
