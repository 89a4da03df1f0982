/*
 * Holds one auto-login record that links a user of a space to a string id, with who created and
 * updated it and when.
 */
package backlog.domain.model.space

import java.time.ZonedDateTime

case class AutoLoginUser(id: AutoLoginUserId,
                         spaceId: SpaceId,
                         userId: UserId,
                         createdUserId: Option[UserId],
                         created: ZonedDateTime,
                         updatedUserId: Option[UserId],
                         updated: ZonedDateTime)
