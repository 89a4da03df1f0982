package backlog.domain.model.issue

import java.time.ZonedDateTime

import backlog.domain.model.project.{ProjectId, Status, VersionId}
import backlog.domain.model.space.UserId

/** One issue counted under a milestone (None: no milestone) in a status. */
case class IssueMilestoneSummary(
  id: IssueMilestoneSummaryId,
  projectId: ProjectId,
  versionId: Option[VersionId],
  status: Status,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
)
