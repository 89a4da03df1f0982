/*
 * Turns rows of the notify_resource table into NotifyResourceRecord values through scalikejdbc,
 * and pulls numeric ids out of each record's resource string. Both apply overloads end in the
 * ResultName version, and the case class methods parse the hyphen-separated resource afterwards.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc._
import scalikejdbc.jsr310._
import scala.util.control.Exception._

object NotifyResourceRecord extends SQLSyntaxSupport[NotifyResourceRecord] {
  override val tableName = "notify_resource"
  override val columns = Seq(
    "ID",
    "PROJECT_ACTIVITY_NOTIFY_ID",
    "RESOURCE",
    "ALREADY_READ",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * Passes on the provider's resultName so that column aliases from a query built with this
   * provider still resolve.
   */
  def apply(w: SyntaxProvider[NotifyResourceRecord])(rs: WrappedResultSet): NotifyResourceRecord = apply(w.resultName)(rs)

  /**
   * The two user id columns use intOpt, so SQL NULL becomes None.
   */
  def apply(nr: ResultName[NotifyResourceRecord])(rs: WrappedResultSet): NotifyResourceRecord = NotifyResourceRecord(
    id = rs.long(nr.id),
    projectActivityNotifyId = rs.long(nr.projectActivityNotifyId),
    resource = rs.string(nr.resource),
    alreadyRead = rs.boolean(nr.alreadyRead),
    createdUserId = rs.intOpt(nr.createdUserId),
    created = rs.zonedDateTime(nr.created),
    updatedUserId = rs.intOpt(nr.updatedUserId),
    updated = rs.zonedDateTime(nr.updated)
  )
}

case class NotifyResourceRecord (
  id: Long,
  projectActivityNotifyId: Long,
  resource: String,
  alreadyRead: Boolean,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
) {
  def commentId: Option[Int] = {
    if (resource.startsWith("comment")) {
      // For example, "comment-a-b-42" splits into four parts and yields Some(42). A short string
      // or a non-numeric fourth part throws, and allCatch turns that into None.
      allCatch opt resource.split("-")(3).toInt
    } else {
      None
    }
  }

  def pullRequestCommentId: Option[Int] = {
    if (resource.startsWith("pullRequestComment")) {
      // Reads the fourth hyphen-separated part, as commentId does, but only when the resource
      // starts with "pullRequestComment".
      allCatch opt resource.split("-")(3).toInt
    } else {
      None
    }
  }
}
