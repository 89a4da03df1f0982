package backlog.domain.model.project

import java.time.{LocalDate, ZonedDateTime}

import backlog.domain.model.space.UserId

/** A version with the number of its issues in each status. */
case class VersionCount(
  versionId: Int,
  name: String,
  description: String,
  startDate: Option[LocalDate],
  releaseDueDate: Option[LocalDate],
  displayOrder: Option[Int],
  archived: Boolean,
  createdUserId: Option[UserId],
  created: Option[ZonedDateTime],
  updatedUserId: Option[UserId],
  updated: Option[ZonedDateTime],
  countOpen: Int,
  countProgress: Int,
  countResolved: Int,
  countClosed: Int
)
