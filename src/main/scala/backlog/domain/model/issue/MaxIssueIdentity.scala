package backlog.domain.model.issue

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId

/** The highest issue number (key id) given out in a project. */
case class MaxIssueIdentity(
  projectId: ProjectId,
  maxKeyId: Int,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
)
