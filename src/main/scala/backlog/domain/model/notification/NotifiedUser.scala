package backlog.domain.model.notification

import backlog.domain.model.space.User

/** A user who received a notification, with its read states. */
case class NotifiedUser(
    notificationId: NotificationId,
    alreadyRead: Boolean,
    resourceAlreadyRead: Boolean,
    reason: NotificationReason,
    receiver: User
) {
  def id: NotificationId = notificationId
}
