/*
 * Reads, inserts and deletes rows that link a page to a tag, each holding a page id, a tag id and
 * a display order. Every method runs its statement inside withDBSession on the supplied IOContext.
 * Reads select through the shared "ptl" alias, while writes use the table's unaliased columns.
 */
package backlog.port.adapter.persistence.mysql

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.PageTagLinkRecord
import backlog.support.IOContext
import scalikejdbc._

object PageTagLinkDao extends DaoOnJDBC {
  /**
   * Both finders share this alias, and resultName maps the aliased result columns back into
   * PageTagLinkRecord values.
   */
  val ptl = PageTagLinkRecord.syntax("ptl")

  def findByPageId(pageId: Int)(implicit io: IOContext): List[PageTagLinkRecord] = {
    withDBSession(io) { implicit session =>
      withSQL {
        select.from(PageTagLinkRecord as ptl)
          .where.eq(ptl.field("pageId"), pageId)
      }.map(PageTagLinkRecord(ptl.resultName)).list.apply()
    }
  }

   def findByPageTagId(pageTagId: Int)(implicit io: IOContext): List[PageTagLinkRecord] = {
    withDBSession(io) { implicit session =>
      withSQL {
        select.from(PageTagLinkRecord as ptl)
          .where.eq(ptl.field("pageTagId"), pageTagId)
      }.map(PageTagLinkRecord(ptl.resultName)).list.apply()
    }
  }

  /**
   * The returned record is built from the arguments rather than reread from the table, so it holds
   * exactly the values passed in.
   */
  def create(pageId: Int, pageTagId: Int, displayOrder: Int)(implicit io: IOContext): PageTagLinkRecord = {
    withDBSession(io) { session =>
      val column = PageTagLinkRecord.column
      withSQL {
        insert.into(PageTagLinkRecord).columns(
          column.field("pageId"),
          column.field("pageTagId"),
          column.field("displayOrder")
        ).values(
          pageId, pageTagId, displayOrder
        )
      }.update().apply()(session)

      PageTagLinkRecord(pageId, pageTagId, displayOrder)
    }
  }

  /**
   * Rows are matched on page id and tag id only, so the record's displayOrder plays no part; if no
   * row matches, nothing is deleted and no error is raised.
   */
  def destroy(record: PageTagLinkRecord)(implicit io: IOContext): Unit = {
    withDBSession(io) { session =>
      val column = PageTagLinkRecord.column
      withSQL {
        delete.from(PageTagLinkRecord)
          .where.eq(column.field("pageId"), record.pageId)
          .and.eq(column.field("pageTagId"), record.pageTagId)
      }.update().apply()(session)
    }
  }

  /**
   * Removes all of the page's links in one statement, whatever their tag.
   */
  def destroyByPageId(pageId: Int)(implicit io: IOContext): Unit = {
    withDBSession(io) { session =>
      val column = PageTagLinkRecord.column
      withSQL {
        delete.from(PageTagLinkRecord)
          .where.eq(column.field("pageId"), pageId)
      }.update().apply()(session)
    }
  }

}
