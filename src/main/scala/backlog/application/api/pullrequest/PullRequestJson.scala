/*
 * Bundles a pull request with its linked issue, if it has one, and its attachments and stars.
 */
package backlog.application.api.pullrequest

import backlog.application.api.issue.IssueJson
import backlog.application.api.star.StarJson
import backlog.domain.model.pullrequest.{ PullRequest, PullRequestAttachment }

case class PullRequestJson(
    pullRequest: PullRequest,
    issue: Option[IssueJson],
    attachments: List[PullRequestAttachment],
    stars: List[StarJson]
)
