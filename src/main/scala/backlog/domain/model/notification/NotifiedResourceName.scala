package backlog.domain.model.notification

import backlog.domain.model.issue.{ Comment, CommentId, Issue, IssueId }
import backlog.domain.model.project.ProjectId
import backlog.domain.model.pullrequest.{ PullRequestComment, PullRequestCommentId, PullRequestId }
import backlog.domain.model.space.UserId

/**
 * Names of the resources that notifications are about, a kind and the project id then the ids
 * joined by '-' (the stored resource's reader takes a comment id from the fourth part):
 * `issue-1-2`, `comment-1-2-3`, `pullRequest-1-4`, `pullRequestComment-1-4-5` and, for
 * notifications about nothing narrower than the project, `projectMember-1-6` (6 being the
 * receiver). Names of the `...Query` methods are SQL LIKE patterns.
 */
object NotifiedResourceName {

  def resourceNameOf(notification: Notification): String = {
    import notification._
    (pullRequestId, pullRequestCommentId, issueId, commentId) match {
      case (Some(pr), Some(prc), _, _) => pullRequestCommentName(projectId, pr, prc)
      case (Some(pr), None, _, _)      => pullRequestName(projectId, pr)
      case (None, _, Some(i), Some(c)) => commentName(projectId, i, c)
      case (None, _, Some(i), None)    => issueName(projectId, i)
      case (None, _, None, _)          => resourceNameOfProjectMember(projectId, receiver)
    }
  }

  def resourceNameOfComment(comment: Comment): String =
    commentName(comment.projectId, comment.issueId, comment.id)

  def resourceNameOfPullRequestComment(projectId: ProjectId, comment: PullRequestComment): String =
    pullRequestCommentName(projectId, comment.pullRequestId, comment.id)

  def resourceNameOfProjectMember(projectId: ProjectId, userId: UserId): String =
    s"projectMember-${projectId.value}-${userId.value}"

  /** Matches the names of all comments of the issue. */
  def commentResourceQuery(issue: Issue): String = commentResourceQuery(issue.projectId, issue.id)

  def commentResourceQuery(projectId: ProjectId, issueId: IssueId): String =
    s"comment-${projectId.value}-${issueId.value}-%"

  private def issueName(projectId: ProjectId, issueId: IssueId) =
    s"issue-${projectId.value}-${issueId.value}"

  private def commentName(projectId: ProjectId, issueId: IssueId, commentId: CommentId) =
    s"comment-${projectId.value}-${issueId.value}-${commentId.value}"

  private def pullRequestName(projectId: ProjectId, pullRequestId: PullRequestId) =
    s"pullRequest-${projectId.value}-${pullRequestId.value}"

  private def pullRequestCommentName(projectId: ProjectId, pullRequestId: PullRequestId, commentId: PullRequestCommentId) =
    s"pullRequestComment-${projectId.value}-${pullRequestId.value}-${commentId.value}"
}
