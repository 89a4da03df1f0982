package backlog.domain.model.wiki

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId

/** A wiki page a user viewed; `updated` is the time of the last view. */
case class UserRecentWiki(userId: UserId,
                          projectId: ProjectId,
                          wikiId: WikiId,
                          createdUserId: Option[UserId],
                          created: ZonedDateTime,
                          updatedUserId: Option[UserId],
                          updated: ZonedDateTime)
