/*
 * Maps rows of the issue_fixedversion table to immutable records through scalikejdbc, where the
 * SyntaxProvider overload of apply delegates to the ResultName overload that reads each column.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime
import scalikejdbc._
import scalikejdbc.jsr310._

case class IssueMilestoneRecord(
  issueId: Int,
  linkId: Int,
  createdUserId: Option[Int] = None,
  created: Option[ZonedDateTime] = None,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
)

object IssueMilestoneRecord extends SQLSyntaxSupport[IssueMilestoneRecord] {

  override val tableName = "issue_fixedversion"

  /**
   * Listing the columns here makes scalikejdbc use these names instead of reading them from the
   * table's metadata.
   */
  override val columns = Seq(
    "ISSUE_ID",
    "LINK_ID",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * Accepts the table alias from a select query directly and forwards only its result names.
   */
  def apply(w: SyntaxProvider[IssueMilestoneRecord])(rs: WrappedResultSet): IssueMilestoneRecord =
    apply(w.resultName)(rs)
  /**
   * The created user, created time and updated user are read with Option getters so null columns
   * become None, while issueId, linkId and updated use plain getters and expect a value.
   */
  def apply(im: ResultName[IssueMilestoneRecord])(rs: WrappedResultSet): IssueMilestoneRecord =
    new IssueMilestoneRecord(
      issueId = rs.int(im.field("issueId")),
      linkId = rs.int(im.field("linkId")),
      createdUserId = rs.intOpt(im.field("createdUserId")),
      created = rs.zonedDateTimeOpt(im.field("created")),
      updatedUserId = rs.intOpt(im.field("updatedUserId")),
      updated = rs.zonedDateTime(im.field("updated"))
    )
}
