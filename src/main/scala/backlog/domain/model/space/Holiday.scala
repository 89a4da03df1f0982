/*
 * Holds one named holiday, whose day is kept as a ZonedDateTime, with who created and updated it
 * and when.
 */
package backlog.domain.model.space

import java.time.ZonedDateTime

case class Holiday(id: HolidayId,
                   date: ZonedDateTime,
                   name: String,
                   createdUserId: Option[UserId],
                   created: ZonedDateTime,
                   updatedUserId: Option[UserId],
                   updated: ZonedDateTime)
