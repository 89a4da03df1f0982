package backlog.domain.model.activity

import backlog.domain.model.issue.IssueId
import backlog.domain.model.pullrequest.PullRequestId

/** What an activity is about, as a snapshot taken when it happened. */
trait ProjectActivityContent {

  /** Issues this content refers to, in order (several for a multi-update). */
  def linkedIssueIds: Seq[IssueId] = Nil

  /** Pull requests this content refers to. */
  def linkedPullRequestIds: Seq[PullRequestId] = Nil
}
