/*
 * Persistence contract for users' notifications. It covers paged listing per receiver, counts
 * filtered by read flags, marking notifications as read, adding them, and deleting them by issue,
 * by project member or by users outside given projects.
 */
package backlog.domain.model.notification

import backlog.domain.model.issue.Issue
import backlog.domain.model.project.{ ProjectId, ProjectUserId }
import backlog.domain.model.space.UserId
import backlog.support.{ FlagQuery, IOContext, Pagination }

import scala.concurrent.Future

trait NotificationRepository {

  def allNotificationOfReceiver(receiverId: UserId, pagination: Pagination)(implicit io: IOContext): Future[List[Notification]]

  def countByUserIdAndAlreadyRead(receiverId: UserId, alreadyRead: FlagQuery)(implicit io: IOContext): Future[Int]

  /**
   * Filters separately on the notification's own read flag and on its resource's read flag.
   */
  def countNotificationOfReceiver(receiverId: UserId, alreadyRead: FlagQuery, resourceAlreadyRead: FlagQuery)(implicit io: IOContext): Future[Int]

  /**
   * This overload bounds the count by an optional id range and a limit, not by read flags.
   */
  def countNotificationOfReceiver(receiverId: UserId, minId: Option[Long], maxId: Option[Long], limit: Int)(implicit io: IOContext): Future[Int]

  def markAsRead(receiverId: UserId)(implicit io: IOContext): Future[Int]

  def markResourceAsRead(receiverId: UserId, notificationId: NotificationId)(implicit io: IOContext): Future[Boolean]

  /**
   * Identifies the resource by its name string, in the format NotifiedResourceName defines, rather
   * than by a notification id.
   */
  def markResourceAsRead(receiverId: UserId, resource: String)(implicit io: IOContext): Future[Boolean]

  def add(notification: Notification)(implicit io: IOContext): Future[Notification]

  def removeByIssue(issue: Issue)(implicit io: IOContext): Future[Unit]

  def removeByProjectMemberId(projectUserId: ProjectUserId)(implicit io: IOContext): Future[Unit]

  def removeNotProjectUser(userIds: List[UserId], projectIds: List[ProjectId])(implicit io: IOContext): Future[Unit]
}
