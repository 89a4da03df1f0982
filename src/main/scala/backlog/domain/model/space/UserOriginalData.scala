package backlog.domain.model.space

import java.time.ZonedDateTime

/** A user's own mail address, name and icon, kept apart from the values an account link may set. */
case class UserOriginalData(userId: UserId,
                            mailAddress: String,
                            name: String,
                            icon: Option[String],
                            createdUserId: Option[UserId],
                            created: ZonedDateTime,
                            updatedUserId: Option[UserId],
                            updated: ZonedDateTime)
