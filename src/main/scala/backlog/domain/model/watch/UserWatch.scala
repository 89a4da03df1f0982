package backlog.domain.model.watch

import java.time.ZonedDateTime

import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId

/** A user watching an issue. */
case class UserWatch(
  id: WatchId,
  userId: UserId,
  projectId: ProjectId,
  issueId: IssueId,
  lastNoticeCheckedTime: Option[ZonedDateTime],
  lastCheckedTime: Option[ZonedDateTime],
  note: Option[String],
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
) {
  /** Only issues can be watched. */
  def typeId: WatchType = WatchType.Issue
}
