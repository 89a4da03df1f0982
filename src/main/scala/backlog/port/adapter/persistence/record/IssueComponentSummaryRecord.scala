/*
 * Maps rows of the issue_component_summary table to an immutable case class with scalikejdbc; the
 * companion's apply overloads build one record from one result-set row by reading aliased columns.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime
import scalikejdbc._
import scalikejdbc.jsr310._

object IssueComponentSummaryRecord extends SQLSyntaxSupport[IssueComponentSummaryRecord] {
  override val tableName = "issue_component_summary"

  /**
   * Listing the columns here means scalikejdbc does not need to read table metadata to discover
   * them.
   */
  override val columns = Seq(
    "ID",
    "PROJECT_ID",
    "COMPONENT_ID",
    "STATUS_ID",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * Lets a query pass its table alias directly; delegates to the ResultName overload.
   */
  def apply(ics: SyntaxProvider[IssueComponentSummaryRecord])(rs: WrappedResultSet): IssueComponentSummaryRecord = apply(ics.resultName)(rs)
  /**
   * Option fields read SQL NULL as None, and the jsr310 import supplies ZonedDateTime decoding.
   */
  def apply(ics: ResultName[IssueComponentSummaryRecord])(rs: WrappedResultSet): IssueComponentSummaryRecord = new IssueComponentSummaryRecord(
    id = rs.get(ics.field("id")),
    projectId = rs.get(ics.field("projectId")),
    componentId = rs.get(ics.field("componentId")),
    statusId = rs.get(ics.field("statusId")),
    createdUserId = rs.get(ics.field("createdUserId")),
    created = rs.get(ics.field("created")),
    updatedUserId = rs.get(ics.field("updatedUserId")),
    updated = rs.get(ics.field("updated"))
  )
}

case class IssueComponentSummaryRecord(
  id: Int,
  projectId: Int,
  componentId: Option[Int] = None,
  statusId: Int,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
)
