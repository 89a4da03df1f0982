/*
 * Activity content for a pull request: the request, an optional comment, the field changes, the
 * repository and a related issue if there is one.
 */
package backlog.domain.model.activity

import backlog.domain.model.issue.IssueId
import backlog.domain.model.pullrequest.PullRequestId

case class ProjectActivityPullRequestContent(
    id: PullRequestId,
    number: Int,
    summary: String,
    description: String,
    diff: Option[String],
    comment: Option[PullRequestCommentSnapshot],
    changes: Seq[PullRequestChange],
    issue: Option[IssueSnapshot],
    repository: GitRepositorySnapshot
) extends ProjectActivityContent {

  /**
   * None yields Nil, and Some(issue) yields that issue's single id.
   */
  override def linkedIssueIds: Seq[IssueId] = issue.map(_.id).toList

  /**
   * Always links exactly this one pull request.
   */
  override def linkedPullRequestIds: Seq[PullRequestId] = Seq(id)
}
