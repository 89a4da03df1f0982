package backlog.domain.model.project

import java.time.ZonedDateTime

import backlog.domain.model.space.{User, UserId}

/** A user's membership of a project; `administrator` marks a project leader. */
case class ProjectUser(
  id: ProjectUserId,
  projectId: ProjectId,
  user: User,
  administrator: Boolean,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
)
