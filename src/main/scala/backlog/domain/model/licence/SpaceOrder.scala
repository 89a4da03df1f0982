package backlog.domain.model.licence

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId

/** An order for a new space, confirmed with `authKey`. */
case class SpaceOrder(spaceKey: SpaceKey,
                      authKey: String,
                      orderXml: Option[String],
                      createdUserId: Option[UserId],
                      created: ZonedDateTime,
                      updatedUserId: Option[UserId],
                      updated: ZonedDateTime)

object SpaceOrder {
  /** Hours an unconfirmed order is kept. */
  val defaultSpaceOrderExpireHours: Long = 48
}
