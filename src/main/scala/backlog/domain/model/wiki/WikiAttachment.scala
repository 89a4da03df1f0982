package backlog.domain.model.wiki

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId

/** A file attached to a wiki page; the content is stored apart from it. */
case class WikiAttachment(id: WikiAttachmentId,
                          wikiId: WikiId,
                          name: String,
                          size: Int,
                          createdUserId: Option[UserId],
                          created: ZonedDateTime,
                          updatedUserId: Option[UserId],
                          updated: ZonedDateTime)
