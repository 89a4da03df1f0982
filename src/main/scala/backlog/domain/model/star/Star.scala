package backlog.domain.model.star

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId

/** A star given to the page at `url`: `awardId` receives it, `presenterId` gives it. */
case class Star(
  starId: StarId,
  awardId: Option[UserId],
  presenterId: Option[UserId],
  projectId: Option[ProjectId],
  url: String,
  title: String,
  comment: Option[String],
  createdUserId: Option[UserId],
  createdAt: ZonedDateTime,
  updatedUserId: Option[UserId],
  updatedAt: ZonedDateTime
) {
  def id: StarId = starId
  def created: ZonedDateTime = createdAt
  def updated: ZonedDateTime = updatedAt
}
