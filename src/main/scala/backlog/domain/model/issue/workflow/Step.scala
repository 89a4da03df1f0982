package backlog.domain.model.issue.workflow

import java.time.ZonedDateTime

/** A step of a work item's workflow, linked to its neighbours by `next` and `previous`. */
case class Step(
  id: StepId,
  next: Option[Int],
  previous: Option[Int],
  workItemId: Option[WorkItemId],
  stepId: Option[Int],
  owner: Option[String],
  startDate: Option[ZonedDateTime],
  endDate: Option[ZonedDateTime],
  updated: ZonedDateTime
)
