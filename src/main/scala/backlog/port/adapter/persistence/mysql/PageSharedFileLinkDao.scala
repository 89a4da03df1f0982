/*
 * Reads, inserts, updates and deletes rows linking a page to a shared file, each row identified by
 * the pair of pageId and sharedFileId. Every method takes the implicit IOContext and runs its SQL
 * inside withDBSession. create and save return records built from their own arguments rather than
 * reading the row back. The record form of destroy hands off to the key form.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.PageSharedFileLinkRecord
import backlog.support.IOContext
import scalikejdbc._

object PageSharedFileLinkDao extends DaoOnJDBC {
  /**
   * The alias "psfl" is used in the select and in the update target, while create, the update's
   * set and where clauses and destroy use unaliased column names.
   */
  val psfl = PageSharedFileLinkRecord.syntax("psfl")

  def findByPageId(pageId: Int)(implicit io: IOContext): List[PageSharedFileLinkRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        // Returns every link for the page in whatever order the database yields them; an unknown
        // pageId gives an empty list.
        select.from(PageSharedFileLinkRecord as psfl).where.eq(psfl.field("pageId"), pageId)
      }.map(rs => PageSharedFileLinkRecord(psfl.resultName)(rs)).list().apply()
    }

  def create(pageId: Int,
             sharedFileId: Int,
             createdUserId: Option[Int],
             created: Option[ZonedDateTime],
             updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit io: IOContext): PageSharedFileLinkRecord = withDBSession(io) {
    implicit session =>
      val column = PageSharedFileLinkRecord.column
      withSQL {
        insert
          .into(PageSharedFileLinkRecord)
          .columns(
            column.field("pageId"),
            column.field("sharedFileId"),
            column.field("createdUserId"),
            column.field("created"),
            column.field("updatedUserId"),
            column.field("updated")
          )
          .values(
            pageId,
            sharedFileId,
            createdUserId,
            created,
            updatedUserId,
            updated
          )
      }.update.apply
      // Built from the arguments, so any column value the database fills in by itself is not
      // reflected here.
      new PageSharedFileLinkRecord(
        pageId = pageId,
        sharedFileId = sharedFileId,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
  }

  def save(record: PageSharedFileLinkRecord)(implicit io: IOContext): PageSharedFileLinkRecord = withDBSession(io) {
    implicit session =>
      val column = PageSharedFileLinkRecord.column
      withSQL {
        // The created fields are left untouched, and the key columns are set to the same values
        // the where clause matches, so save cannot move a link to another key. If no row matches,
        // nothing changes and the record is still returned.
        update(PageSharedFileLinkRecord as psfl)
          .set(
            column.field("pageId") -> record.pageId,
            column.field("sharedFileId") -> record.sharedFileId,
            column.field("updatedUserId") -> record.updatedUserId,
            // the timestamp is bound explicitly from the instant of the zoned date-time
            column.field("updated").->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
              // 10:00+09:00 and 01:00Z bind the same timestamp, so the zone itself is not stored.
              ps.setTimestamp(idx, Timestamp.from(v.toInstant))
            })
          )
          .where
          .eq(column.field("pageId"), record.pageId)
          .and
          .eq(column.field("sharedFileId"), record.sharedFileId)
      }.update.apply
      record
  }

  def destroy(entity: PageSharedFileLinkRecord)(implicit io: IOContext): Unit =
    destroy(pageId = entity.pageId, sharedFileId = entity.sharedFileId)

  /**
   * Deletes only a row matching both keys; a pair with no row deletes nothing and raises no error.
   */
  def destroy(pageId: Int, sharedFileId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = PageSharedFileLinkRecord.column
    withSQL {
      delete.from(PageSharedFileLinkRecord)
        .where
        .eq(column.field("pageId"), pageId)
        .and
        .eq(column.field("sharedFileId"), sharedFileId)
    }.update.apply
  }

}
