package backlog.domain.model.project

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId

/** An issue type that new projects start with, per language. */
case class DefaultIssueType(
  id: DefaultIssueTypeId,
  lang: String,
  name: String,
  displayOrder: Int,
  color: String,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
)
