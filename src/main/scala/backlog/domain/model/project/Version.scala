package backlog.domain.model.project

import java.time.{LocalDate, ZonedDateTime}

import backlog.domain.model.space.UserId

/** A version or milestone of a project. */
case class Version(
  id: VersionId,
  name: String,
  projectId: ProjectId,
  description: Option[String],
  startDate: Option[LocalDate],
  releaseDueDate: Option[LocalDate],
  displayOrder: Option[Int],
  archived: Boolean,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
)
