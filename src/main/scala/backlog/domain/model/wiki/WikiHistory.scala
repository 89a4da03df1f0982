package backlog.domain.model.wiki

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId

/** A saved version of a wiki page's name and content. */
case class WikiHistory(id: WikiHistoryId,
                       wikiId: WikiId,
                       version: Int,
                       name: String,
                       content: Option[String],
                       createdUserId: Option[UserId],
                       created: ZonedDateTime,
                       updatedUserId: Option[UserId],
                       updated: ZonedDateTime)
