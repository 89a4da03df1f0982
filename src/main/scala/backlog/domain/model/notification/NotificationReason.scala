package backlog.domain.model.notification

/** Why a user was notified, kept as the stored reason code. */
case class NotificationReason(id: Int)

object NotificationReason {
  /** A notification stored without a reason. */
  val NoReason = NotificationReason(0)
}
