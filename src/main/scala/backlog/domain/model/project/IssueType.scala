/*
 * Holds an issue type of a project, with an optional display order, a colour string and audit
 * fields.
 */
package backlog.domain.model.project

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId

case class IssueType(
  id: IssueTypeId,
  projectId: ProjectId,
  name: String,
  displayOrder: Option[Int],
  color: String,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
)
