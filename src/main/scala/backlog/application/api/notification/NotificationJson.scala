package backlog.application.api.notification

import backlog.application.api.issue.{ CommentJson, IssueJson }
import backlog.application.api.pullrequest.{ PullRequestCommentJson, PullRequestJson }
import backlog.domain.model.notification.Notification
import backlog.domain.model.project.Project
import backlog.domain.model.space.User

/** A notification with what it is about, as far as it applies. */
case class NotificationJson(
    notification: Notification,
    project: Project,
    issue: Option[IssueJson],
    comment: Option[CommentJson],
    pullRequest: Option[PullRequestJson],
    pullRequestComment: Option[PullRequestCommentJson],
    sender: User
)
