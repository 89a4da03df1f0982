package backlog.domain.model.temp

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId

/** A file uploaded before the issue, comment or page it belongs to is saved; `size` in bytes. */
case class TemporaryAttachment(id: TemporaryAttachmentId,
                               name: String,
                               size: Int,
                               content: Option[Array[Byte]],
                               createdUserId: Option[UserId],
                               created: ZonedDateTime,
                               updatedUserId: Option[UserId],
                               updated: ZonedDateTime)
