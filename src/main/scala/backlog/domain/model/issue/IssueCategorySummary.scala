package backlog.domain.model.issue

import java.time.ZonedDateTime

import backlog.domain.model.project.{CategoryId, ProjectId, Status}
import backlog.domain.model.space.UserId

/** One issue counted under a category (None: no category) in a status. */
case class IssueCategorySummary(
  id: IssueCategorySummaryId,
  projectId: ProjectId,
  categoryId: Option[CategoryId],
  status: Status,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
)
