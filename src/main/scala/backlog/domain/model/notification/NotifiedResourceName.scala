package backlog.domain.model.notification

import backlog.domain.model.issue.{ Comment, CommentId, Issue, IssueId }
import backlog.domain.model.project.ProjectId
import backlog.domain.model.pullrequest.{ PullRequestComment, PullRequestCommentId, PullRequestId }
import backlog.domain.model.space.UserId

/**
 * Names of the resources that notifications are about, path-like:
 * `project/1/issue/2`, `project/1/issue/2/comment/3`, `project/1/pullRequest/4`,
 * `project/1/pullRequest/4/comment/5` and, for notifications about nothing narrower than the
 * project, `project/1/member/6` (6 being the receiver). Names of the `...Query` methods are SQL
 * LIKE patterns.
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
    s"${projectName(projectId)}/member/${userId.value}"

  /** Matches the names of all comments of the issue. */
  def commentResourceQuery(issue: Issue): String = commentResourceQuery(issue.projectId, issue.id)

  def commentResourceQuery(projectId: ProjectId, issueId: IssueId): String =
    s"${issueName(projectId, issueId)}/comment/%"

  private def projectName(projectId: ProjectId) = s"project/${projectId.value}"

  private def issueName(projectId: ProjectId, issueId: IssueId) =
    s"${projectName(projectId)}/issue/${issueId.value}"

  private def commentName(projectId: ProjectId, issueId: IssueId, commentId: CommentId) =
    s"${issueName(projectId, issueId)}/comment/${commentId.value}"

  private def pullRequestName(projectId: ProjectId, pullRequestId: PullRequestId) =
    s"${projectName(projectId)}/pullRequest/${pullRequestId.value}"

  private def pullRequestCommentName(projectId: ProjectId, pullRequestId: PullRequestId, commentId: PullRequestCommentId) =
    s"${pullRequestName(projectId, pullRequestId)}/comment/${commentId.value}"
}
