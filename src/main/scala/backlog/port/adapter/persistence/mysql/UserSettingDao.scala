/*
 * Reads and writes user setting rows as UserSettingRecord values through scalikejdbc, always
 * matching rows by userId. It offers a lookup, an insert, a full-row update and a delete. Each
 * method runs its SQL inside withDBSession with the caller's implicit IOContext, which supplies
 * the session. Neither create nor save reads the row back: create builds its result from its own
 * arguments, and save returns the entity it was given.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record._
import backlog.support.IOContext

import scalikejdbc._

object UserSettingDao extends DaoOnJDBC {
  /**
   * The aliased syntax is used only by the select, so that result columns can be mapped back
   * through us.resultName.
   */
  val us = UserSettingRecord.syntax("us")

  /**
   * Unaliased column names are used by insert, update and delete, which refer to the table without
   * an alias.
   */
  val column = UserSettingRecord.column

  /**
   * Returns None when no row has this userId; single fails if more than one row matches.
   */
  def findByUserId(userId: Int)(implicit io: IOContext): Option[UserSettingRecord] = {
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(UserSettingRecord as us)
          .where
          .eq(us.field("userId"), userId)
      }.map(UserSettingRecord(us.resultName)).single.apply()
    }
  }

  /**
   * A None argument is bound as SQL NULL in its column.
   */
  def create(userId: Int,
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
             updated: ZonedDateTime)(implicit io: IOContext): UserSettingRecord = {
    withDBSession(io) { implicit session =>
      withSQL {
        // Columns and values are paired by position, so both lists must keep the same order when a
        // field is added or moved.
        insert.into(UserSettingRecord).columns(
          column.field("userId"),
          column.field("showCreatedIssue"),
          column.field("usePrivateAddress"),
          column.field("privateAddressKey"),
          column.field("lastUpdatedNum"),
          column.field("lastUpdatedDisabledTypes"),
          column.field("useCollapseComment"),
          column.field("useShortcutKey"),
          column.field("createdUserId"),
          column.field("created"),
          column.field("updatedUserId"),
          column.field("updated")
        ).values(
            userId,
            showCreatedIssue,
            usePrivateAddress,
            privateAddressKey,
            lastUpdatedNum,
            lastUpdatedDisabledTypes,
            useCollapseComment,
            useShortcutKey,
            createdUserId,
            created,
            updatedUserId,
            updated
          )
      }.update.apply()

      // The update count is discarded, and the result is rebuilt from the arguments, so any value
      // the database fills in or changes is not reflected here.
      UserSettingRecord(
        userId = userId,
        showCreatedIssue = showCreatedIssue,
        usePrivateAddress = usePrivateAddress,
        privateAddressKey = privateAddressKey,
        lastUpdatedNum = lastUpdatedNum,
        lastUpdatedDisabledTypes = lastUpdatedDisabledTypes,
        useCollapseComment = useCollapseComment,
        useShortcutKey = useShortcutKey,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated)
    }
  }

  /**
   * Overwrites every column, userId included, on the row keyed by entity.userId. When no row
   * matches, nothing is written, yet the entity is still returned as if saved.
   */
  def save(entity: UserSettingRecord)(implicit io: IOContext): UserSettingRecord = {
    withDBSession(io) { implicit session =>
      withSQL {
        update(UserSettingRecord).set(
          column.field("userId") -> entity.userId,
          column.field("showCreatedIssue") -> entity.showCreatedIssue,
          column.field("usePrivateAddress") -> entity.usePrivateAddress,
          column.field("privateAddressKey") -> entity.privateAddressKey,
          column.field("lastUpdatedNum") -> entity.lastUpdatedNum,
          column.field("lastUpdatedDisabledTypes") -> entity.lastUpdatedDisabledTypes,
          column.field("useCollapseComment") -> entity.useCollapseComment,
          column.field("useShortcutKey") -> entity.useShortcutKey,
          column.field("createdUserId") -> entity.createdUserId,
          // ZonedDateTime values are bound as SQL timestamps
          column.field("created").->(entity.created)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
            // Binding through toInstant stores the instant, not the local time: 10:00+09:00 and
            // 01:00Z bind the same Timestamp.
            ps.setTimestamp(idx, Timestamp.from(v.toInstant))
          }),
          column.field("updatedUserId") -> entity.updatedUserId,
          column.field("updated").->(entity.updated)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
            ps.setTimestamp(idx, Timestamp.from(v.toInstant))
          })
        ).where.eq(column.field("userId"), entity.userId)
      }.update.apply()
      entity
    }
  }

  /**
   * Only entity.userId is used, and a missing row deletes nothing without raising an error.
   */
  def destroy(entity: UserSettingRecord)(implicit io: IOContext): Unit = {
    withDBSession(io) { implicit session =>
      withSQL {
        delete.from(UserSettingRecord).where.eq(column.field("userId"), entity.userId)
      }.update.apply()
    }
  }
}
