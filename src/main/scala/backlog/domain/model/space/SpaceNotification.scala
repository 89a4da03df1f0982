package backlog.domain.model.space

import java.time.ZonedDateTime

/** The notice a space shows to its users. */
case class SpaceNotification(spaceId: SpaceId,
                             content: Option[String],
                             createdUserId: Option[UserId],
                             created: ZonedDateTime,
                             updatedUserId: Option[UserId],
                             updated: ZonedDateTime)
