package backlog.domain.model.project

import java.time.ZonedDateTime

import backlog.domain.model.group.Group
import backlog.domain.model.space.UserId

/** A group's membership of a project; `administrator` makes its members project leaders. */
case class ProjectGroup(
  projectGroupId: ProjectGroupId,
  projectId: ProjectId,
  group: Group,
  administrator: Boolean,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
)
