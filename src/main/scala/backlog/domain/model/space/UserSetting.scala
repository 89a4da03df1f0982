/*
 * Holds one user's personal preferences plus the creator, the updater and their times. Most
 * preferences are Options and may each be absent; usePrivateAddress is a plain Boolean, and
 * lastUpdatedDisabledTypes is a single String.
 */
package backlog.domain.model.space

import java.time.ZonedDateTime

case class UserSetting(userId: UserId,
                       showCreatedIssue: Option[Boolean],
                       usePrivateAddress: Boolean,
                       privateAddressKey: Option[String],
                       lastUpdatedNum: Option[Int],
                       lastUpdatedDisabledTypes: Option[String],
                       useCollapseComment: Option[Boolean],
                       useShortcutKey: Option[Boolean],
                       createdUserId: Option[UserId],
                       created: ZonedDateTime,
                       updatedUserId: Option[UserId],
                       updated: ZonedDateTime)
