/*
 * Records a comment's id and text as they were for an activity.
 */
package backlog.domain.model.activity

import backlog.domain.model.issue.CommentId

case class CommentSnapshot(id: CommentId, content: String)
