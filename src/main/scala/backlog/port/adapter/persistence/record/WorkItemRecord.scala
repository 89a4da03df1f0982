/*
 * Maps rows of the work_item table to WorkItemRecord and turns those records into domain WorkItem
 * values, so reading a row takes two steps: apply, then toWorkItem.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.issue.workflow.{ WorkItem, WorkItemId }
import scalikejdbc._
import scalikejdbc.jsr310._

object WorkItemRecord extends SQLSyntaxSupport[WorkItemRecord] {

  override val tableName = "work_item"

  override val columns = Seq(
    "ID",
    "WORK_ITEM_ID",
    "WORKFLOW_NAME",
    "START_DATE",
    "END_DATE",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * Delegates to the ResultName overload, so both entry points share one column mapping.
   */
  def apply(wi: SyntaxProvider[WorkItemRecord])(rs: WrappedResultSet): WorkItemRecord =
    apply(wi.resultName)(rs)

  /**
   * Reads six of the nine listed columns; the created and user columns never reach the record.
   * Option fields become None on SQL NULL.
   */
  def apply(wi: ResultName[WorkItemRecord])(rs: WrappedResultSet): WorkItemRecord =
    new WorkItemRecord(
      rs.get(wi.field("id")),
      rs.get(wi.field("workItemId")),
      rs.get(wi.field("workflowName")),
      rs.get(wi.field("startDate")),
      rs.get(wi.field("endDate")),
      rs.get(wi.field("updated"))
    )

  /**
   * Only id is wrapped, as WorkItemId.
   */
  def toWorkItem(record: WorkItemRecord): WorkItem =
    WorkItem(
      WorkItemId(record.id),
      record.workItemId,
      record.workflowName,
      record.startDate,
      record.endDate,
      record.updated
    )
}

case class WorkItemRecord(
    id: Int,
    workItemId: Option[Int] = None,
    workflowName: Option[String] = None,
    startDate: Option[ZonedDateTime] = None,
    endDate: Option[ZonedDateTime] = None,
    updated: ZonedDateTime
)
