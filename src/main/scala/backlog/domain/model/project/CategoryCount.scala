package backlog.domain.model.project

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId

/** A category with the number of its issues in each status. */
case class CategoryCount(
  categoryId: Int,
  name: String,
  displayOrder: Option[Int],
  createdUserId: Option[UserId],
  created: Option[ZonedDateTime],
  updatedUserId: Option[UserId],
  updated: Option[ZonedDateTime],
  countOpen: Int,
  countProgress: Int,
  countResolved: Int,
  countClosed: Int
)
