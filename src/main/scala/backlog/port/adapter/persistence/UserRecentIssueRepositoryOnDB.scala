/*
 * Stores and reads a user's recently viewed issues through the MySQL DAO, running each blocking
 * DAO call inside a Future. Domain ids are unwrapped to their raw values before each call, and
 * rows coming back are mapped to domain objects with UserRecentIssueRecord.toUserRecentIssue. The
 * class keeps no state of its own besides the injected contexts.
 */
package backlog.port.adapter.persistence

import backlog.domain.model.issue.{ IssueId, UserRecentIssue, UserRecentIssueRepository }
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.port.adapter.persistence.mysql.{ UserRecentIssueDao => userRecentIssueDao }
import backlog.port.adapter.persistence.record.UserRecentIssueRecord
import backlog.support.{ Contexts, IOContext, OffsetPagination }

import javax.inject.Inject
import scala.concurrent.Future

class UserRecentIssueRepositoryOnDB @Inject() (contexts: Contexts) extends UserRecentIssueRepository {
  import contexts.dbOperations

  override def optUserRecentIssue(userId: UserId, projectId: ProjectId, issueId: IssueId)(
      implicit io: IOContext): Future[Option[UserRecentIssue]] =
    // Yields None when the DAO finds no row for the user, project and issue triple; an exception
    // from the DAO fails the Future.
    Future(userRecentIssueDao.find(userId.value, projectId.value, issueId.value).map(UserRecentIssueRecord.toUserRecentIssue))

  override def recentlyViewedIssues(userId: UserId, pagination: OffsetPagination)(
      implicit io: IOContext): Future[List[UserRecentIssue]] =
    // The pagination goes to the DAO unchanged, so paging and ordering are decided there.
    Future(userRecentIssueDao.findByUserId(userId.value, pagination).map(UserRecentIssueRecord.toUserRecentIssue))

  override def add(userRecentIssue: UserRecentIssue)(implicit io: IOContext): Future[UserRecentIssue] =
    Future {
      userRecentIssueDao.create(
        userId = userRecentIssue.userId.value,
        projectId = userRecentIssue.projectId.value,
        issueId = userRecentIssue.issueId.value,
        createdUserId = userRecentIssue.createdUserId.map(_.value),
        created = userRecentIssue.created,
        updatedUserId = userRecentIssue.updatedUserId.map(_.value),
        updated = userRecentIssue.updated
      )
      // The result is the argument itself, not a re-read of the stored row.
      userRecentIssue
    }

  override def remove(userId: UserId, projectId: ProjectId, issueId: IssueId)(implicit io: IOContext): Future[Unit] =
    Future(userRecentIssueDao.destroy(userId.value, projectId.value, issueId.value))

  override def remove(userId: UserId, projectId: ProjectId)(implicit io: IOContext): Future[Unit] =
    // This overload passes only the user and project to the DAO, with no issue id.
    Future(userRecentIssueDao.destroy(userId.value, projectId.value))

  override def removeNotProjectUser(projectIds: List[ProjectId])(implicit io: IOContext): Future[Unit] =
    Future {
      // Projects are handled one after another in a single Future. An empty list does nothing. If
      // one call throws, the remaining projects are skipped and the Future fails.
      projectIds.foreach(projectId => userRecentIssueDao.deleteNotProjectUser(projectId.value))
    }
}
