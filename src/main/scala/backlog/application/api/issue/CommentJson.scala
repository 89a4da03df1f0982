/*
 * Bundles an issue comment with its stars and the users notified of it.
 */
package backlog.application.api.issue

import backlog.application.api.star.StarJson
import backlog.domain.model.issue.Comment
import backlog.domain.model.notification.NotifiedUser

case class CommentJson(comment: Comment, stars: List[StarJson], notifications: List[NotifiedUser])
