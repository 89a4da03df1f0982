/*
 * Reads, inserts, updates and deletes rows of the space information table with ScalikeJDBC, always
 * matching rows by space id. Each method runs its SQL inside the session that withDBSession gives
 * for the caller's IOContext. The write methods return a record built from their own inputs
 * instead of reading the row back.
 */
package backlog.port.adapter.persistence.mysql

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.SpaceInformationRecord
import backlog.support.IOContext
import java.time.ZonedDateTime
import scalikejdbc._

object SpaceInformationDao extends DaoOnJDBC {
  def find(spaceId: Int)(implicit io: IOContext): Option[SpaceInformationRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        // The sid alias from the bottom of this object drives both the WHERE column and the
        // result-name mapping below; single yields None when no row matches.
        select.from(SpaceInformationRecord as sid).where.eq(sid.field("spaceId"), spaceId)
      }.map(SpaceInformationRecord(sid.resultName)).single.apply()
    }

  def create(spaceId: Int, content: Option[String] = None, createdUserId: Option[Int] = None, created: ZonedDateTime, updatedUserId: Option[Int] = None, updated: ZonedDateTime)(
      implicit io: IOContext
  ): SpaceInformationRecord =
    withDBSession(io) { implicit session =>
      val column = SpaceInformationRecord.column
      withSQL {
        insert
          .into(SpaceInformationRecord)
          .namedValues(
            column.field("spaceId")       -> spaceId,
            column.field("content")       -> content,
            column.field("createdUserId") -> createdUserId,
            column.field("created")       -> created,
            column.field("updatedUserId") -> updatedUserId,
            column.field("updated")       -> updated
          )
      }.update.apply()

      // Built from the arguments, so any value the database itself would fill in is not seen here.
      SpaceInformationRecord(
        spaceId = spaceId,
        content = content,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }

  /**
   * Only content, updatedUserId and updated are written; created fields stay as stored.
   */
  def save(record: SpaceInformationRecord)(implicit io: IOContext): SpaceInformationRecord =
    withDBSession(io) { implicit session =>
      val column = SpaceInformationRecord.column
      withSQL {
        update(SpaceInformationRecord)
          .set(
            column.field("content")       -> record.content,
            column.field("updatedUserId") -> record.updatedUserId,
            column.field("updated")       -> record.updated
          )
          .where
          .eq(column.field("spaceId"), record.spaceId)
      }.update.apply()

      // Returned unchanged even when no row had this spaceId, since the update count is dropped.
      record
    }

  /**
   * Only record.spaceId is used to pick the row; deleting a missing row raises nothing here.
   */
  def destroy(record: SpaceInformationRecord)(implicit io: IOContext): Unit =
    withDBSession(io) { implicit session =>
      val column = SpaceInformationRecord.column
      withSQL {
        delete.from(SpaceInformationRecord).where.eq(column.field("spaceId"), record.spaceId)
      }.update.apply()
    }

  /**
   * Shared table alias for find's select and its result mapping.
   */
  val sid = SpaceInformationRecord.syntax("sid")
}
