/*
 * Records an attachment's id, name and size for an activity.
 */
package backlog.domain.model.activity

import backlog.domain.model.issue.AttachmentId

case class AttachmentSnapshot(id: AttachmentId, name: String, size: Int)
