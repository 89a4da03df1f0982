/*
 * Stores and reads page history rows in MySQL through ScalikeJDBC, each method running inside
 * withDBSession with the caller's implicit IOContext. Reads select through the aliased syntax ph
 * and map rows with its result names, while inserts, updates and deletes address plain columns.
 * Listing combines a page filter, optional version bounds, created-time ordering and a row limit
 * taken from Pagination.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.PageHistoryRecord
import backlog.support.{ IOContext, Order, Pagination }
import scalikejdbc._

object PageHistoryDao extends DaoOnJDBC {
  /**
   * Table alias shared by the select queries and the update; the row mapper relies on its result
   * names.
   */
  val ph = PageHistoryRecord.syntax("ph")

  /**
   * single gives None when no row has this id and throws if more than one row matches.
   */
  def find(id: Int)(implicit ctx: IOContext): Option[PageHistoryRecord] = withDBSession(ctx) {
    implicit session =>
      withSQL {
        select.from(PageHistoryRecord as ph).where.eq(ph.field("id"), id)
      }.map(PageHistoryRecord(ph.resultName)).single.apply
  }

  def create(pageId: Int, version: Int, name: String, content: Option[String] = None,
    createdUserId: Option[Int], created: ZonedDateTime, updatedUserId: Option[Int], updated: ZonedDateTime)(implicit ctx: IOContext): PageHistoryRecord = withDBSession(ctx) {
    implicit session =>
      val column = PageHistoryRecord.column
      val generatedKey = withSQL {
        insert.into(PageHistoryRecord).columns(
          column.field("pageId"),
          column.field("version"),
          column.field("name"),
          column.field("content"),
          column.field("createdUserId"),
          column.field("created"),
          column.field("updatedUserId"),
          column.field("updated")
        ).values(
            pageId,
            version,
            name,
            content,
            createdUserId,
            created,
            updatedUserId,
            updated
          )
      }.updateAndReturnGeneratedKey.apply
      // The generated key comes back as a Long and is narrowed to Int for the returned record.
      PageHistoryRecord(generatedKey.toInt, pageId, version, name, content, createdUserId, created, updatedUserId, updated)
  }
  def save(record: PageHistoryRecord)(implicit ctx: IOContext): PageHistoryRecord = withDBSession(ctx) {
    implicit session =>
      val column = PageHistoryRecord.column
      withSQL {
        // createdUserId and created are not written here; the given record is returned as is, even
        // when no row matched the id.
        update(PageHistoryRecord as ph).set(
          column.field("id") -> record.id,
          column.field("pageId") -> record.pageId,
          column.field("version") -> record.version,
          column.field("name") -> record.name,
          column.field("content") -> record.content,
          column.field("updatedUserId") -> record.updatedUserId,
          column.field("updated") -> record.updated
        ).where.eq(column.field("id"), record.id)
      }.update.apply
      record
  }
  def destroy(id: Int)(implicit ctx: IOContext): Unit = withDBSession(ctx) {
    implicit session =>
      val column = PageHistoryRecord.column
      withSQL { delete.from(PageHistoryRecord).where.eq(column.field("id"), id) }.update.apply
  }

  def findByPageId(pageId: Int, pagination: Pagination)(implicit ctx: IOContext): List[PageHistoryRecord] = withDBSession(ctx) {
    implicit session =>
      // With no count from pagination, 10 rows are returned.
      val limit = pagination.countOrLimit(default = 10)
      val orderBy = pagination.order match {
        case Order.Ascending => ph.field("created").asc
        case Order.Descending => ph.field("created").desc
      }
      withSQL {
        select.from(PageHistoryRecord as ph)
          .where
          .eq(ph.field("pageId"), pageId)
          .and(pagination.maxId.map { id => sqls.lt(ph.field("version"), id) })
          .and(pagination.minId.map { id => sqls.gt(ph.field("version"), id) })
          .orderBy(orderBy)
          .limit(limit)
      }.map(PageHistoryRecord(ph.resultName)).list.apply
  }

  def countByPageId(pageId: Int)(implicit ctx: IOContext): Int = withDBSession(ctx) {
    implicit session =>
      withSQL {
        select(sqls"count(id)").from(PageHistoryRecord as ph)
          .where.eq(ph.field("pageId"), pageId)
      }.map(rs => rs.int(1)).single.apply.get
  }

}
