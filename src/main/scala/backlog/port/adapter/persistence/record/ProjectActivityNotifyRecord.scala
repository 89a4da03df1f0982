/*
 * Maps rows of the project_activity_notify table to an immutable record. The companion object
 * gives scalikejdbc's SQLSyntaxSupport the table and column names, and builds records from
 * result-set rows by alias.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc._
import scalikejdbc.jsr310._

case class ProjectActivityNotifyRecord(
    id: Long,
    projectActivityId: Long,
    userId: Int,
    reason: Option[Int] = None,
    alreadyRead: Boolean,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
)

object ProjectActivityNotifyRecord extends SQLSyntaxSupport[ProjectActivityNotifyRecord] {

  override val tableName               = "project_activity_notify"
  /**
   * Listing the columns explicitly keeps scalikejdbc from loading them from table metadata.
   */
  override val columns: Seq[String]    = Seq(
    "ID",
    "PROJECT_ACTIVITY_ID",
    "USER_ID",
    "REASON",
    "ALREADY_READ",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  def apply(
      w: SyntaxProvider[ProjectActivityNotifyRecord]
  )(rs: WrappedResultSet): ProjectActivityNotifyRecord =
    // Forwards the alias's result names, so callers can pass the syntax provider they selected
    // with.
    apply(w.resultName)(rs)

  def apply(
      pan: ResultName[ProjectActivityNotifyRecord]
  )(rs: WrappedResultSet): ProjectActivityNotifyRecord =
    // Reason and both user ids are read with intOpt, so SQL NULL becomes None.
    new ProjectActivityNotifyRecord(
      id = rs.long(pan.id),
      projectActivityId = rs.long(pan.projectActivityId),
      userId = rs.int(pan.userId),
      reason = rs.intOpt(pan.reason),
      alreadyRead = rs.boolean(pan.alreadyRead),
      createdUserId = rs.intOpt(pan.createdUserId),
      created = rs.zonedDateTime(pan.created),
      updatedUserId = rs.intOpt(pan.updatedUserId),
      updated = rs.zonedDateTime(pan.updated)
    )

}
