package backlog.domain.model.watch

import backlog.domain.model.issue.IssueId
import backlog.support.Order

/**
 * Which of a user's watches to list. An empty `issueId` means all issues; `resourceAlreadyRead`
 * None means read and unread alike; `sort` is "created", "updated" or anything else for the
 * issue's last activity.
 */
case class UserWatchQuery(
  issueId: List[IssueId],
  resourceAlreadyRead: Option[Boolean],
  sort: String,
  order: Order,
  offset: Option[Int],
  count: Int
)
