package backlog.domain.model.wiki

import java.time.ZonedDateTime

import backlog.domain.model.sharedfile.SharedFileId
import backlog.domain.model.space.UserId

/** A shared file linked to a wiki page. */
case class WikiSharedFileLink(wikiId: WikiId,
                              sharedFileId: SharedFileId,
                              createdUserId: Option[UserId],
                              created: Option[ZonedDateTime],
                              updatedUserId: Option[UserId],
                              updated: ZonedDateTime)
