/*
 * A work item that steps refer to by id, with an optional workflow name and dates.
 */
package backlog.domain.model.issue.workflow

import java.time.ZonedDateTime

case class WorkItem(
  id: WorkItemId,
  workItemId: Option[Int],
  workflowName: Option[String],
  startDate: Option[ZonedDateTime],
  endDate: Option[ZonedDateTime],
  updated: ZonedDateTime
)
