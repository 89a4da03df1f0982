package backlog.domain.model.notification

import java.time.ZonedDateTime

import backlog.domain.model.activity.ProjectActivityId
import backlog.domain.model.issue.{ CommentId, IssueId }
import backlog.domain.model.project.ProjectId
import backlog.domain.model.pullrequest.{ PullRequestCommentId, PullRequestId }
import backlog.domain.model.space.UserId

/**
 * A notice to receiver about a project activity made by sender. The issue, comment, pull request
 * and pull request comment it concerns, if any, make up its resource (see NotifiedResourceName).
 */
case class Notification(
    id: NotificationId,
    projectActivityId: ProjectActivityId,
    alreadyRead: Boolean,
    resourceAlreadyRead: Boolean,
    reason: NotificationReason,
    projectId: ProjectId,
    issueId: Option[IssueId],
    commentId: Option[CommentId],
    pullRequestId: Option[PullRequestId],
    pullRequestCommentId: Option[PullRequestCommentId],
    receiver: UserId,
    sender: UserId,
    created: ZonedDateTime
)
