/*
 * Bundles a pull request comment with its stars and the users notified of it.
 */
package backlog.application.api.pullrequest

import backlog.application.api.star.StarJson
import backlog.domain.model.notification.NotifiedUser
import backlog.domain.model.pullrequest.PullRequestComment

case class PullRequestCommentJson(comment: PullRequestComment, stars: List[StarJson], notifications: List[NotifiedUser])
