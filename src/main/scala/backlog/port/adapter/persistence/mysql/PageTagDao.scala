/*
 * Reads and writes page tag rows over JDBC with the ScalikeJDBC query DSL. Each method opens its
 * session from the implicit IOContext through withDBSession. Lookups filter tags by id, project or
 * name, or reach them from a page through the link table. create inserts a row and returns a
 * record built from the generated key. The destroy methods delete one tag by id, or a project's
 * tags that no link row refers to.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.{PageTagLinkRecord, PageTagRecord}
import backlog.support.IOContext
import scalikejdbc._

object PageTagDao extends DaoOnJDBC {
  /**
   * Table aliases shared by every select; resultName tells PageTagRecord which aliased columns to
   * read.
   */
  val pt = PageTagRecord.syntax("pt")
  val ptl = PageTagLinkRecord.syntax("ptl")

  /**
   * single gives None when no row matches the id.
   */
  def find(id: Int)(implicit io: IOContext): Option[PageTagRecord] =
    withDBSession(io) { implicit s =>
      withSQL {
        select
          .from(PageTagRecord as pt)
          .where
          .eq(pt.field("id"), id)
      }.map(PageTagRecord(pt.resultName)).single.apply()
    }

  def findByPageId(pageId: Int)(implicit io: IOContext): List[PageTagRecord] =
    withDBSession(io) { implicit s =>
      withSQL {
        // Starts from the link rows for the page, so only tags linked to that page are returned,
        // one per matching link row.
        select
          .from(PageTagLinkRecord as ptl)
          .leftJoin(PageTagRecord as pt)
          .on(ptl.field("pageTagId"), pt.field("id"))
          .where
          .eq(ptl.field("pageId"), pageId)
      }.map(PageTagRecord(pt.resultName)).list.apply()
    }

  def findByProjectId(projectId: Int)(implicit io: IOContext): List[PageTagRecord] =
    withDBSession(io) { implicit s =>
      withSQL {
        select
          .from(PageTagRecord as pt)
          .where
          .eq(pt.field("projectId"), projectId)
      }.map(PageTagRecord(pt.resultName)).list.apply()
    }

  /**
   * Name lookup is scoped to the project, so equal names in other projects are never returned.
   */
  def findByName(projectId: Int, name: String)(implicit io: IOContext): Option[PageTagRecord] =
    withDBSession(io) { implicit s =>
      withSQL {
        select
          .from(PageTagRecord as pt)
          .where
          .eq(pt.field("projectId"), projectId)
          .and
          .eq(pt.field("name"), name)
      }.map(PageTagRecord(pt.resultName)).single.apply()
    }

  /**
   * Names with no matching tag are simply absent, so the list can be shorter than names.
   */
  def findByProjectIdAndNames(projectId: Int, names: Seq[String])(
      implicit io: IOContext): List[PageTagRecord] = withDBSession(io) { implicit s =>
    withSQL {
      select
        .from(PageTagRecord as pt)
        .where
        .in(pt.field("name"), names)
        .and
        .eq(pt.field("projectId"), projectId)
    }.map(PageTagRecord(pt.resultName)).list.apply()
  }

  def create(projectId: Int,
             name: String,
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit io: IOContext): PageTagRecord = withDBSession(io) {
    implicit s =>
      val column = PageTagRecord.column
      val generatedKey = withSQL {
        insert
          .into(PageTagRecord)
          .columns(column.projectId,
                   column.name,
                   column.createdUserId,
                   column.created,
                   column.updatedUserId,
                   column.updated)
          .values(projectId, name, createdUserId, created, updatedUserId, updated)
      }.updateAndReturnGeneratedKey.apply()

      // The record is built from the arguments and the key rather than read back, and toInt
      // narrows the Long key.
      PageTagRecord(generatedKey.toInt,
                    projectId,
                    name,
                    createdUserId,
                    created,
                    updatedUserId,
                    updated)
  }

  /**
   * An id with no row deletes nothing and raises no error; the affected-row count is discarded.
   */
  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit s =>
    val column = PageTagRecord.column
    withSQL {
      delete
        .from(PageTagRecord)
        .where
        .eq(column.id, id)
    }.update().apply()
  }

  // Deletes the project's tags that are not linked to any page.
  def destroyUnnecessaryTags(projectId: Int)(implicit io: IOContext): Unit = withDBSession(io) {
    implicit s =>
      val column = PageTagRecord.column
      // The NOT IN subquery reads pageTagId from all link rows, not just this project's, so tag 5
      // of project 1 survives while any link refers to id 5.
      withSQL {
        delete
          .from(PageTagRecord)
          .where
          .eq(column.projectId, projectId)
          .and
          .not
          .in(column.id, select(ptl.field("pageTagId")).from(PageTagLinkRecord as ptl))
      }.update().apply()
  }
}
