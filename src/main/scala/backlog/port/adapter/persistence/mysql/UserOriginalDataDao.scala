/*
 * Reads and writes user original-data rows with scalikejdbc, always locating a row by its userId.
 * Each method runs its statement inside withDBSession, which supplies the implicit session from
 * the given IOContext. The insert and update methods return a record built from the values they
 * wrote rather than re-reading the row.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.UserOriginalDataRecord
import backlog.support.IOContext
import scalikejdbc._

object UserOriginalDataDao extends DaoOnJDBC {
  /**
   * The alias "uod" is used only by the select; insert, update and delete refer to the unaliased
   * column names held in column.
   */
  val uod = UserOriginalDataRecord.syntax("uod")
  val column = UserOriginalDataRecord.column

  /**
   * single yields None when no row matches, and scalikejdbc throws if more than one row has the
   * same userId.
   */
  def findByUserId(userId: Int)(implicit io: IOContext): Option[UserOriginalDataRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(UserOriginalDataRecord as uod)
          .where
          .eq(uod.field("userId"), userId)
      }.map(rs => UserOriginalDataRecord(uod.resultName)(rs)).single.apply()
    }

  def create(userId: Int,
             mailAddress: String,
             name: String,
             icon: Option[String] = None,
             createdUserId: Option[Int] = None,
             created: ZonedDateTime,
             updatedUserId: Option[Int] = None,
             updated: ZonedDateTime)(implicit io: IOContext): UserOriginalDataRecord =
    withDBSession(io) { implicit session =>
      withSQL {
        insert
          .into(UserOriginalDataRecord)
          .columns(
            column.field("userId"),
            column.field("mailAddress"),
            column.field("name"),
            column.field("icon"),
            column.field("createdUserId"),
            column.field("created"),
            column.field("updatedUserId"),
            column.field("updated")
          )
          .values(userId,
                  mailAddress,
                  name,
                  icon,
                  createdUserId,
                  created,
                  updatedUserId,
                  updated)
      }.update.apply()
      // The returned record is assembled from the arguments, so for example omitted optional
      // fields come back as None.
      UserOriginalDataRecord(userId,
                             mailAddress,
                             name,
                             icon,
                             createdUserId,
                             created,
                             updatedUserId,
                             updated)
    }

  def save(entity: UserOriginalDataRecord)(implicit io: IOContext): UserOriginalDataRecord =
    withDBSession(io) { implicit session =>
      withSQL {
        // userId is written back to the value it is matched on, so the key never changes; if no
        // row matches, nothing is written but the entity is still returned.
        update(UserOriginalDataRecord)
          .set(
            column.field("userId")        -> entity.userId,
            column.field("mailAddress")   -> entity.mailAddress,
            column.field("name")          -> entity.name,
            column.field("icon")          -> entity.icon,
            column.field("createdUserId") -> entity.createdUserId,
            column.field("created") -> entity.created,
            column.field("updatedUserId") -> entity.updatedUserId,
            column.field("updated") -> entity.updated
          )
          .where
          .eq(column.field("userId"), entity.userId)
      }.update.apply()
      entity
    }

  /**
   * Only entity.userId is used; the other fields are ignored, and a missing row deletes nothing
   * without error.
   */
  def destroy(entity: UserOriginalDataRecord)(implicit io: IOContext): Unit =
    withDBSession(io) { implicit session =>
      withSQL {
        delete
          .from(UserOriginalDataRecord)
          .where
          .eq(column.field("userId"), entity.userId)
      }.update.apply()
    }

}
