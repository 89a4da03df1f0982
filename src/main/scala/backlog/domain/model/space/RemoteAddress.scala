package backlog.domain.model.space

import java.time.ZonedDateTime

/** An address (with mask) a space accepts access from. */
case class RemoteAddress(id: RemoteAddressId,
                         spaceId: Option[SpaceId],
                         ipAddress: Option[String],
                         mask: Option[String],
                         memo: Option[String],
                         createdUserId: Option[UserId],
                         created: ZonedDateTime,
                         updatedUserId: Option[UserId],
                         updated: ZonedDateTime)
