/*
 * Turns one row of a query joining project activity notifications, notify resources, users and
 * accounts into a flat record, then into the domain NotifiedUser. The provider overload only
 * unwraps result names and hands off to the result-name overload, which reads the columns.
 */
package backlog
package port.adapter.persistence.record

import scalikejdbc.{ ResultName, SyntaxProvider, WrappedResultSet, scalikejdbcSQLSyntaxToStringImplicitDef }

object NotifiedUserRecord {
  /**
   * The implicit result set lets a row-mapping block pass only the four providers.
   */
  def apply(
    pan: SyntaxProvider[ProjectActivityNotifyRecord],
    nr: SyntaxProvider[NotifyResourceRecord],
    u: SyntaxProvider[UserRecord],
    na: SyntaxProvider[NulabAccountRecord]
  )(implicit rs: WrappedResultSet): NotifiedUserRecord = apply(
    pan.resultName, nr.resultName, u.resultName, na.resultName
  )(rs)

  /**
   * Both flags come from a column named alreadyRead, so the alias decides which is read: pan gives
   * the notification's flag and nr gives the resource's flag.
   */
  def apply(
    pan: ResultName[ProjectActivityNotifyRecord],
    nr: ResultName[NotifyResourceRecord],
    u: ResultName[UserRecord],
    na: ResultName[NulabAccountRecord]
  )(rs: WrappedResultSet): NotifiedUserRecord = new NotifiedUserRecord(
    id = rs.long(pan.field("id")),
    alreadyRead = rs.boolean(pan.field("alreadyRead")),
    resourceAlreadyRead = rs.boolean(nr.field("alreadyRead")),
    reason = rs.int(pan.field("reason")),
    receiver = UserRecord(u, na)(rs)
  )

  import domain.model.notification.{ NotifiedUser, NotificationId, NotificationReason }

  /**
   * The stored reason code is wrapped by NotificationReason, and the receiver is converted through
   * UserRecord.toUser.
   */
  def toNotifiedUser(record: NotifiedUserRecord): NotifiedUser = new NotifiedUser(
    notificationId = NotificationId(record.id),
    alreadyRead = record.alreadyRead,
    resourceAlreadyRead = record.resourceAlreadyRead,
    reason = NotificationReason(record.reason),
    receiver = UserRecord.toUser(record.receiver)
  )
}

case class NotifiedUserRecord(
  id: Long,
  alreadyRead: Boolean,
  resourceAlreadyRead: Boolean,
  reason: Int,
  receiver: UserRecord
)
