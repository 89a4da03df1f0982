/*
 * Maps rows of the user_setting table to and from the domain UserSetting. The companion object
 * uses scalikejdbc's SQLSyntaxSupport to build a UserSettingRecord field by field from a result
 * set, then converts records to and from UserSetting, wrapping or unwrapping plain Int ids as
 * UserId. Reads go result set, record, UserSetting; writes go UserSetting, record.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.space.{ UserId, UserSetting }
import scalikejdbc._
import scalikejdbc.jsr310._

object UserSettingRecord extends SQLSyntaxSupport[UserSettingRecord] with Serializable {
  override val tableName = "user_setting"
  /**
   * Listing the columns here means scalikejdbc does not look them up from database metadata; the
   * field names read in apply are resolved against these upper-case columns.
   */
  override val columns = Seq("USER_ID", "SHOW_CREATED_ISSUE", "USE_PRIVATE_ADDRESS", "PRIVATE_ADDRESS_KEY", "LAST_UPDATED_NUM", "LAST_UPDATED_DISABLED_TYPES", "USE_COLLAPSE_COMMENT", "USE_SHORTCUT_KEY", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Delegates to the ResultName overload so both entry points share one field mapping.
   */
  def apply(us: SyntaxProvider[UserSettingRecord])(rs: WrappedResultSet): UserSettingRecord = apply(us.resultName)(rs)
  /**
   * Each rs.get picks its type from the matching constructor parameter, so Option fields become
   * None on SQL NULL; the jsr310 import supplies the ZonedDateTime binding for created and
   * updated.
   */
  def apply(us: ResultName[UserSettingRecord])(rs: WrappedResultSet): UserSettingRecord = new UserSettingRecord(
    userId = rs.get(us.field("userId")),
    showCreatedIssue = rs.get(us.field("showCreatedIssue")),
    usePrivateAddress = rs.get(us.field("usePrivateAddress")),
    privateAddressKey = rs.get(us.field("privateAddressKey")),
    lastUpdatedNum = rs.get(us.field("lastUpdatedNum")),
    lastUpdatedDisabledTypes = rs.get(us.field("lastUpdatedDisabledTypes")),
    useCollapseComment = rs.get(us.field("useCollapseComment")),
    useShortcutKey = rs.get(us.field("useShortcutKey")),
    createdUserId = rs.get(us.field("createdUserId")),
    created = rs.get(us.field("created")),
    updatedUserId = rs.get(us.field("updatedUserId")),
    updated = rs.get(us.field("updated"))
  )

  /**
   * Optional ids keep their emptiness: None stays None, while Some(5) becomes Some(UserId(5)).
   */
  def toUserSetting(record: UserSettingRecord): UserSetting = UserSetting(
    userId = UserId(record.userId),
    showCreatedIssue = record.showCreatedIssue,
    usePrivateAddress = record.usePrivateAddress,
    privateAddressKey = record.privateAddressKey,
    lastUpdatedNum = record.lastUpdatedNum,
    lastUpdatedDisabledTypes = record.lastUpdatedDisabledTypes,
    useCollapseComment = record.useCollapseComment,
    useShortcutKey = record.useShortcutKey,
    createdUserId = record.createdUserId.map(UserId(_)),
    created = record.created,
    updatedUserId = record.updatedUserId.map(UserId(_)),
    updated = record.updated
  )

  /**
   * Unwraps each UserId with .value, and copies every other field as it stands.
   */
  def toRecord(userSetting: UserSetting): UserSettingRecord = UserSettingRecord(
    userId = userSetting.userId.value,
    showCreatedIssue = userSetting.showCreatedIssue,
    usePrivateAddress = userSetting.usePrivateAddress,
    privateAddressKey = userSetting.privateAddressKey,
    lastUpdatedNum = userSetting.lastUpdatedNum,
    lastUpdatedDisabledTypes = userSetting.lastUpdatedDisabledTypes,
    useCollapseComment = userSetting.useCollapseComment,
    useShortcutKey = userSetting.useShortcutKey,
    createdUserId = userSetting.createdUserId.map(_.value),
    created = userSetting.created,
    updatedUserId = userSetting.updatedUserId.map(_.value),
    updated = userSetting.updated
  )
}

/**
 * Only userId, usePrivateAddress, created and updated lack defaults, so those four must always be
 * supplied.
 */
case class UserSettingRecord(
  userId: Int,
  showCreatedIssue: Option[Boolean] = None,
  usePrivateAddress: Boolean,
  privateAddressKey: Option[String] = None,
  lastUpdatedNum: Option[Int] = None,
  lastUpdatedDisabledTypes: Option[String] = None,
  useCollapseComment: Option[Boolean] = None,
  useShortcutKey: Option[Boolean] = None,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
)
