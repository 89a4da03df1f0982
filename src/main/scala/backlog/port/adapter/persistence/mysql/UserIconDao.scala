/*
 * Stores and reads user icon rows as UserIconRecord values through scalikejdbc, with every query
 * keyed on userId alone: look up, insert, overwrite and delete. Each method runs its statement
 * inside withDBSession using the caller's implicit IOContext. create and save return records built
 * from their own inputs, not rows read back from the table.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import scalikejdbc._
import backlog.port.adapter.persistence.record.UserIconRecord
import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.support.IOContext

object UserIconDao extends DaoOnJDBC {

  /**
   * The "ui" alias serves only the select and its result names, while the unaliased column names
   * serve the insert, update and delete statements.
   */
  val ui = UserIconRecord.syntax("ui")
  val column = UserIconRecord.column

  /**
   * single() gives None when no row matches, and scalikejdbc throws if more than one row shares
   * the userId.
   */
  def findByUserId(userId: Int)(implicit io: IOContext): Option[UserIconRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(UserIconRecord as ui)
        .where
        .eq(ui.field("userId"), userId)
    }.map(UserIconRecord(ui.resultName)).single().apply
  }

  def create(
    userId: Int,
    directory: String,
    fileName: String,
    width: Option[Int] = None,
    height: Option[Int] = None,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
  )(implicit io: IOContext): UserIconRecord = withDBSession(io) { implicit session =>
    withSQL {
      insert
        .into(UserIconRecord)
        .columns(
          column.field("userId"),
          column.field("directory"),
          column.field("fileName"),
          column.field("width"),
          column.field("height"),
          column.field("createdUserId"),
          column.field("created"),
          column.field("updatedUserId"),
          column.field("updated")
        )
        .values(
          userId,
          directory,
          fileName,
          width,
          height,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.update().apply()

    // Built from the arguments, so any value the database fills in or changes on insert is not
    // reflected here.
    UserIconRecord(
      userId = userId,
      directory = directory,
      fileName = fileName,
      width = width,
      height = height,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated
    )
  }

  /**
   * The WHERE clause uses entity.userId, which the SET also writes back, so save cannot move a row
   * to another user; if no row matches, nothing changes and entity is still returned.
   */
  def save(entity: UserIconRecord)(implicit io: IOContext): UserIconRecord = withDBSession(io) { implicit session =>
    withSQL {
      update(UserIconRecord)
        .set(
          column.field("userId") -> entity.userId,
          column.field("directory") -> entity.directory,
          column.field("fileName") -> entity.fileName,
          column.field("width") -> entity.width,
          column.field("height") -> entity.height,
          column.field("createdUserId") -> entity.createdUserId,
          column.field("created") -> entity.created,
          column.field("updatedUserId") -> entity.updatedUserId,
          column.field("updated") -> entity.updated
        )
        .where
        .eq(column.field("userId"), entity.userId)
    }.update().apply()
    entity
  }

  /**
   * Every other field of entity is ignored, so all rows with that userId are removed.
   */
  def destroy(entity: UserIconRecord)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    withSQL {
      delete
        .from(UserIconRecord)
        .where
        .eq(column.field("userId"), entity.userId)
    }.update().apply()
  }

}
