/*
 * Records that an issue is linked to a shared file; only the last update's time is always present.
 */
package backlog.domain.model.issue

import java.time.ZonedDateTime

import backlog.domain.model.sharedfile.SharedFileId
import backlog.domain.model.space.UserId

case class IssueSharedFileLink(
  issueId: IssueId,
  sharedFileId: SharedFileId,
  createdUserId: Option[UserId],
  created: Option[ZonedDateTime],
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
)
