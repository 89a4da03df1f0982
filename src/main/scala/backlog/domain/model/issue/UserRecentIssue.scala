package backlog.domain.model.issue

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId

/** An issue a user viewed recently. */
case class UserRecentIssue(
  userId: UserId,
  projectId: ProjectId,
  issueId: IssueId,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
)
