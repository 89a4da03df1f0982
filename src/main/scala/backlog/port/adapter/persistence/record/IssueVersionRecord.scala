/*
 * Maps rows of the issue_affectedversion table to IssueVersionRecord values through ScalikeJDBC's
 * SQLSyntaxSupport, reading either from a query alias or from its result names.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc._
import scalikejdbc.jsr310._

case class IssueVersionRecord(
  issueId: Int, // ISSUE_ID
  linkId: Int, // LINK_ID
  createdUserId: Option[Int] = None, // CREATED_USER_ID
  created: Option[ZonedDateTime] = None, // CREATED
  updatedUserId: Option[Int] = None, // UPDATED_USER_ID
  updated: ZonedDateTime // UPDATED
)

object IssueVersionRecord extends SQLSyntaxSupport[IssueVersionRecord] {

  override val tableName = "issue_affectedversion"

  /**
   * Listing columns explicitly spares ScalikeJDBC a metadata lookup.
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
   * Delegates to the result-name reader, so both readers map identically.
   */
  def apply(w: SyntaxProvider[IssueVersionRecord])(rs: WrappedResultSet): IssueVersionRecord =
    apply(w.resultName)(rs)

  /**
   * SQL NULL becomes None in the Opt fields; ISSUE_ID, LINK_ID and UPDATED are read as required.
   */
  def apply(iv: ResultName[IssueVersionRecord])(rs: WrappedResultSet): IssueVersionRecord = new IssueVersionRecord(
    issueId = rs.int(iv.issueId),
    linkId = rs.int(iv.linkId),
    createdUserId = rs.intOpt(iv.createdUserId),
    created = rs.zonedDateTimeOpt(iv.created),
    updatedUserId = rs.intOpt(iv.updatedUserId),
    updated = rs.zonedDateTime(iv.updated)
  )
}
