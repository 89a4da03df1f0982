package backlog.domain.model.wiki

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.{ SpaceId, UserId }

/** A wiki page; `content` is None when the page was loaded without its body. */
case class Wiki(id: WikiId,
                spaceId: SpaceId,
                projectId: ProjectId,
                name: String,
                tags: List[Tag],
                content: Option[String],
                createdUserId: Option[UserId],
                created: ZonedDateTime,
                updatedUserId: Option[UserId],
                updated: ZonedDateTime)
