/*
 * Holds the id and text of a comment added through a multi-update.
 */
package backlog.domain.model.activity

import backlog.domain.model.issue.CommentId

case class MultiUpdateLinkComment(id: CommentId, content: String)
