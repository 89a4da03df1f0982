package backlog.domain.model.information

import java.time.ZonedDateTime

import backlog.domain.model.space.{ Language, UserId }

/**
 * An announcement shown between fromDate and toDate, in one language, optionally only to users
 * created within the target bounds. Announcements sharing `informationKey` are translations.
 */
case class Information(informationId: InformationId,
                       informationKey: String,
                       language: Language,
                       content: Option[String],
                       fromDate: ZonedDateTime,
                       toDate: ZonedDateTime,
                       targetUserCreatedAfter: Option[ZonedDateTime],
                       targetUserCreatedBefore: Option[ZonedDateTime],
                       createdUserId: Option[UserId],
                       created: ZonedDateTime,
                       updatedUserId: Option[UserId],
                       updated: ZonedDateTime)
