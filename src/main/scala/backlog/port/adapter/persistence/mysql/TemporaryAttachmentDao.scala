/*
 * Data access for temporary attachment rows, built on scalikejdbc's query DSL. Each method runs
 * its SQL inside the session that withDBSession opens for the implicit IOContext. Reads go through
 * the shared alias ta and are mapped back with its result names. Inserts, updates and deletes use
 * the table's plain column names.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.TemporaryAttachmentRecord
import backlog.support.IOContext
import scalikejdbc._

object TemporaryAttachmentDao extends DaoOnJDBC {

  /**
   * Shared alias for the select queries. The mapper ta.resultName must use this same alias to read
   * the columns back.
   */
  val ta = TemporaryAttachmentRecord.syntax("ta")

  def findByIdAndUserId(id: Int, userId: Int)(
      implicit io: IOContext): Option[TemporaryAttachmentRecord] =
    // single() yields None when no row has both this id and this creator.
    withDBSession(io) { implicit s =>
      withSQL {
        select
          .from(TemporaryAttachmentRecord as ta)
          .where
          .eq(ta.id, id)
          .and
          .eq(ta.createdUserId, userId)
      }.map(TemporaryAttachmentRecord(ta.resultName)).single().apply()
    }

  /**
   * Ids that don't exist or belong to another user are left out silently, so the list can be
   * shorter than ids.
   */
  def findByIdsAndUserId(ids: Seq[Int], userId: Int)(
      implicit io: IOContext): List[TemporaryAttachmentRecord] =
    withDBSession(io) { implicit s =>
      withSQL {
        select
          .from(TemporaryAttachmentRecord as ta)
          .where
          .in(ta.id, ids)
          .and
          .eq(ta.createdUserId, userId)
      }.map(TemporaryAttachmentRecord(ta.resultName)).list().apply()
    }

  /**
   * The comparison is strictly less than, so a row created exactly at created is not returned.
   */
  def findIdsByCreated(created: ZonedDateTime)(implicit io: IOContext): List[Int] =
    withDBSession(io) { implicit s =>
      withSQL {
        select(ta.id)
          .from(TemporaryAttachmentRecord as ta)
          .where
          .lt(ta.created, created)
      }.map(_.int(1)).list().apply()
    }

  /**
   * count always returns exactly one row, so get is safe here, and a user with no attachments
   * gives 0.
   */
  def countByCreatedUserId(userId: Int)(implicit io: IOContext): Int =
    withDBSession(io) { implicit s =>
      withSQL {
        select(sqls"count(id)")
          .from(TemporaryAttachmentRecord as ta)
          .where
          .eq(ta.createdUserId, userId)
      }.map(_.int(1)).single().apply().get
    }

  def create(name: String,
             size: Int,
             content: Option[Array[Byte]] = None,
             starId: Option[Int] = None,
             createdUserId: Option[Int] = None,
             created: ZonedDateTime,
             updatedUserId: Option[Int] = None,
             updated: ZonedDateTime)(implicit io: IOContext): TemporaryAttachmentRecord =
    withDBSession(io) { implicit s =>
      // Holds the database-generated id, used below as the returned record's id.
      val generatedKey = withSQL {
        val c = TemporaryAttachmentRecord.column
        insert
          .into(TemporaryAttachmentRecord)
          .columns(
            c.name,
            c.size,
            c.content,
            c.createdUserId,
            c.created,
            c.updatedUserId,
            c.updated
          )
          .values(
            name,
            size,
            content,
            createdUserId,
            created,
            updatedUserId,
            updated
          )
      }.updateAndReturnGeneratedKey().apply()

      // The record is built from the arguments rather than read back, so any column defaults set
      // by the database are not reflected.
      TemporaryAttachmentRecord(
        id = generatedKey.toInt,
        name = name,
        size = size,
        content = content,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }

  def save(record: TemporaryAttachmentRecord)(
      implicit io: IOContext): TemporaryAttachmentRecord =
    withDBSession(io) { implicit s =>
      withSQL {
        val c = TemporaryAttachmentRecord.column
        // Every column is written from the record, and id is set to its own value.
        update(TemporaryAttachmentRecord as ta)
          .set(
            c.id      -> record.id,
            c.name    -> record.name,
            c.size    -> record.size,
            c.content -> record.content,
            c.createdUserId -> record.createdUserId,
            c.created     -> record.created,
            c.updatedUserId -> record.updatedUserId,
            c.updated       -> record.updated
          )
          .where
          .eq(c.id, record.id)
      }.update().apply()
      // The input is returned whether or not any row matched.
      record
    }

  /**
   * Deleting an id that doesn't exist affects no rows and raises nothing.
   */
  def destroy(id: Int)(implicit io: IOContext): Unit =
    withDBSession(io) { implicit s =>
      withSQL {
        val c = TemporaryAttachmentRecord.column
        delete
          .from(TemporaryAttachmentRecord)
          .where
          .eq(c.id, id)
      }.update().apply()
    }
}
