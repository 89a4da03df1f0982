package backlog.domain.model.project

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId

/** A project a user viewed; `updated` is when. */
case class UserRecentProject(
  userId: UserId,
  projectId: ProjectId,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
)
