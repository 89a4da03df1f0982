/*
 * The id and text of a pull-request comment, as captured in the activity.
 */
package backlog.domain.model.activity

import backlog.domain.model.pullrequest.PullRequestCommentId

case class PullRequestCommentSnapshot(id: PullRequestCommentId, content: String)
