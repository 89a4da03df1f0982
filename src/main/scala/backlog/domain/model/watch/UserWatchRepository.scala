/*
 * Reads and changes users' watches on issues. Listing takes a UserWatchQuery for filter, sort and
 * paging, and can be narrowed to projects; counting instead takes FlagQuery values for the watch's
 * own read state and the issue's. Calls take an implicit IOContext and return Futures.
 */
package backlog.domain.model.watch

import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.support.{FlagQuery, IOContext}

import scala.concurrent.Future

trait UserWatchRepository {
  def userWatchOfId(watchId: WatchId)(implicit io: IOContext): Future[UserWatch]
  def optUserWatchOfUserAndIssue(userId: UserId, issueId: IssueId)(implicit io: IOContext): Future[Option[UserWatch]]
  def allWatchingsOfUser(userId: UserId, query: UserWatchQuery)(implicit io: IOContext): Future[List[UserWatch]]
  def watchingsOfUserByProjectIds(userId: UserId, projectIds: List[ProjectId], query: UserWatchQuery)(implicit io: IOContext): Future[List[UserWatch]]
  /**
   * alreadyRead and resourceAlreadyRead filter separately.
   */
  def countWatchingsOfUser(userId: UserId, alreadyRead: FlagQuery, resourceAlreadyRead: FlagQuery)(implicit io: IOContext): Future[Int]
  def isWatching(userId: UserId, issueId: IssueId)(implicit io: IOContext): Future[Boolean]
  def add(userWatch: UserWatch)(implicit io: IOContext): Future[UserWatch]
  def update(watch: UserWatch)(implicit io: IOContext): Future[UserWatch]
  def remove(watchId: WatchId)(implicit io: IOContext): Future[Unit]
  /**
   * Works on every watch of one user, given only the UserId; markAsRead acts on a single watch.
   */
  def markAsChecked(userId: UserId)(implicit io: IOContext): Future[Unit]
  def markAsRead(watchId: WatchId)(implicit io: IOContext): Future[Unit]
}
