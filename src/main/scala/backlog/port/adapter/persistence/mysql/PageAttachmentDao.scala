/*
 * Reads and writes page attachment rows in MySQL through ScalikeJDBC, with each method opening its
 * own session from the given IOContext. Lookups come in two shapes: some select every column and
 * re-read the binary content from the result set, while most select only the metadata columns. The
 * content bytes are fetched alone by findContent. Writes return a record built from the caller's
 * values rather than one read back from the database.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record._
import backlog.support.IOContext
import scalikejdbc._

object PageAttachmentDao extends DaoOnJDBC {
  /**
   * The single table alias shared by every query here, so result names like pa.resultName.id match
   * the columns the queries select.
   */
  val pa = PageAttachmentRecord.syntax("pa")

  def find(id: Int)(implicit io: IOContext): Option[PageAttachmentRecord] = withDBSession(io) { implicit session =>
    withSQL { select.from(PageAttachmentRecord as pa).where.eq(pa.id, id) }.map { rs =>
      // The content value set by this copy replaces whatever the record factory produced, so a
      // NULL content column ends up as None.
      val record = PageAttachmentRecord(pa.resultName)(rs)
      // contentは結果セットから別に読み込む
      record.copy(content = rs.bytesOpt(pa.resultName.content))
    }.single().apply
  }

  /**
   * Unlike find, an id that belongs to another page yields None.
   */
  def findByIdAndPageId(id: Int, pageId: Int)(implicit io: IOContext): Option[PageAttachmentRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(PageAttachmentRecord as pa)
        .where
        .eq(pa.id, id)
        .and
        .eq(pa.pageId, pageId)
    }.map { rs =>
      val record = PageAttachmentRecord(pa.resultName)(rs)
      // contentは結果セットから別に読み込む
      record.copy(content = rs.bytesOpt(pa.resultName.content))
    }.single().apply
  }

  /**
   * Takes pageId first and id second, the reverse of findByIdAndPageId, so positional callers must
   * keep that order.
   */
  def findById(pageId: Int, id: Int)(implicit io: IOContext): Option[PageAttachmentRecord] = withDBSession(io) { implicit session =>
    withSQL {
      // The content column is not selected, so callers that need the bytes must use find,
      // findByIdAndPageId or findContent.
      select(
        pa.result.id,
        pa.result.pageId,
        pa.result.column("name"),
        pa.result.size,
        pa.result.createdUserId,
        pa.result.created,
        pa.result.updatedUserId,
        pa.result.updated
      ).from(PageAttachmentRecord as pa)
        .where
        .eq(pa.id, id)
        .and
        .eq(pa.pageId, pageId)
    }.map { rs =>
      PageAttachmentRecord(pa.resultName)(rs)
    }.single().apply
  }

  /**
   * Ids that exist but belong to a different page are dropped without error, so the result can be
   * shorter than ids.
   */
  def findByIds(pageId: Int, ids: Seq[Int])(implicit io: IOContext): List[PageAttachmentRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select(
        pa.result.id,
        pa.result.pageId,
        pa.result.column("name"),
        pa.result.size,
        pa.result.createdUserId,
        pa.result.created,
        pa.result.updatedUserId,
        pa.result.updated
      ).from(PageAttachmentRecord as pa)
        .where
        .in(pa.id, ids)
        .and
        .eq(pa.pageId, pageId)
    }.map { rs =>
      PageAttachmentRecord(pa.resultName)(rs)
    }.list().apply
  }

  def findByPageId(pageId: Int)(implicit io: IOContext): List[PageAttachmentRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select(
        pa.result.id,
        pa.result.pageId,
        pa.result.column("name"),
        pa.result.size,
        pa.result.createdUserId,
        pa.result.created,
        pa.result.updatedUserId,
        pa.result.updated
      ).from(PageAttachmentRecord as pa)
        .where
        .eq(pa.pageId, pageId)
    }.map { rs =>
      PageAttachmentRecord(pa.resultName)(rs)
    }.list().apply
  }

  /**
   * The parameter is matched against pageId; single() throws if more than one attachment on the
   * page has the same name.
   */
  def findByWikiIdAndName(pageId: Int, name: String)(implicit io: IOContext): Option[PageAttachmentRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select(
          pa.result.id,
          pa.result.pageId,
          pa.result.column("name"),
          pa.result.size,
          pa.result.createdUserId,
          pa.result.created,
          pa.result.updatedUserId,
          pa.result.updated
        ).from(PageAttachmentRecord as pa)
          .where
          .eq(pa.pageId, pageId)
          .and
          .eq(pa.name, name)
      }.map { rs =>
        PageAttachmentRecord(pa.resultName)(rs)
      }.single().apply
    }

  def findContent(id: Int)(implicit io: IOContext): Option[Array[Byte]] = withDBSession(io) { implicit session =>
    withSQL {
      select(pa.result.content).from(PageAttachmentRecord as pa).where.eq(pa.id, id)
    }.map { rs =>
      // Column index 1 is the content column, the only one this query selects.
      rs.bytes(1)
    }.single().apply
  }

  def countByPageId(pageId: Int)(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    withSQL {
      // count(*) always returns exactly one row, so the get below does not fail: a page with no
      // attachments gives 0.
      select(sqls"count(*)").from(PageAttachmentRecord as pa).where.eq(pa.pageId, pageId)
    }.map { rs =>
      rs.int(1)
    }.single().apply.get
  }

  def create(pageId: Int,
             name: String,
             size: Int,
             content: Option[Array[Byte]],
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit io: IOContext): PageAttachmentRecord =
    withDBSession(io) { implicit session =>
      val generatedKey = withSQL {
        val c = PageAttachmentRecord.column
        insert.into(PageAttachmentRecord).columns(
          c.pageId,
          c.name,
          c.size,
          c.content,
          c.createdUserId,
          c.created,
          c.updatedUserId,
          c.updated
        ).values(
          pageId,
          name,
          size,
          content,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      }.updateAndReturnGeneratedKey().apply()

      // The id is narrowed from the Long generated key, for example 42L becomes 42; every other
      // field echoes the arguments, not values re-read from the row.
      PageAttachmentRecord(
        id = generatedKey.toInt,
        pageId = pageId,
        name = name,
        size = size,
        content = content,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }

  def save(record: PageAttachmentRecord)(implicit io: IOContext): PageAttachmentRecord = {
    withDBSession(io) { implicit session =>
      withSQL {
        // Created fields are left untouched, and id is set to its own value because the WHERE
        // clause matches on it.
        update(PageAttachmentRecord as pa)
          .set(
            PageAttachmentRecord.column.id -> record.id,
            PageAttachmentRecord.column.pageId -> record.pageId,
            PageAttachmentRecord.column.name -> record.name,
            PageAttachmentRecord.column.size -> record.size,
            PageAttachmentRecord.column.content -> record.content,
            PageAttachmentRecord.column.updatedUserId -> record.updatedUserId,
            PageAttachmentRecord.column.updated.->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v =>
              (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant))
            })
          ).where.eq(PageAttachmentRecord.column.id, record.id)
      }.update().apply()
      // The input record is returned as is, even if no row matched, because the affected row count
      // is ignored.
      record
    }
  }

  def destroy(id: Int)(implicit io: IOContext): Unit = {
    withDBSession(io) { implicit session =>
      withSQL {
        delete
          .from(PageAttachmentRecord)
          .where
          .eq(PageAttachmentRecord.column.id, id)
      }.update().apply()
    }
  }

  /**
   * Returns the subset of the given ids that have a row, in whatever order the database gives.
   */
  def findIdsByIds(pageAttachmentIds: Seq[Int])(implicit io: IOContext): List[Int] =
    withDBSession(io) { implicit session =>
      withSQL {
        select(pa.result.id)
          .from(PageAttachmentRecord as pa)
          .where
          .in(pa.id, pageAttachmentIds)
      }.map { rs =>
        // Read through the alias result name because the select uses pa.result.id, not the bare
        // column.
        rs.int(pa.resultName.id)
      }.list().apply
    }
}
