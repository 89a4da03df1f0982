/*
 * Maps rows of the issue_component table to immutable records with ScalikeJDBC, reading each
 * column by its result-set alias; the alias-based apply overload delegates to the result-name one.
 */
package backlog.port.adapter.persistence.record

import scalikejdbc._
import scalikejdbc.jsr310._
import java.time.ZonedDateTime

case class IssueComponentRecord(
  issueId: Int,
  linkId: Int,
  createdUserId: Option[Int] = None,
  created: Option[ZonedDateTime] = None,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
)

object IssueComponentRecord extends SQLSyntaxSupport[IssueComponentRecord] {

  override val tableName = "issue_component"
  /**
   * A fixed column list means ScalikeJDBC need not read column names from database metadata.
   */
  override val columns = Seq(
    "ISSUE_ID",
    "LINK_ID",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  def apply(w: SyntaxProvider[IssueComponentRecord])(rs: WrappedResultSet): IssueComponentRecord =
    apply(w.resultName)(rs)

  /**
   * The creator columns and created are read as Option, so SQL NULL becomes None, while updated is
   * required.
   */
  def apply(ic: ResultName[IssueComponentRecord])(rs: WrappedResultSet): IssueComponentRecord =
    new IssueComponentRecord(
      issueId = rs.int(ic.field("issueId")),
      linkId = rs.int(ic.field("linkId")),
      createdUserId = rs.intOpt(ic.field("createdUserId")),
      created = rs.zonedDateTimeOpt(ic.field("created")),
      updatedUserId = rs.intOpt(ic.field("updatedUserId")),
      updated = rs.zonedDateTime(ic.field("updated"))
    )
}
