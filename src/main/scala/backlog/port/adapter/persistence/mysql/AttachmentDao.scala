/*
 * Reads and writes attachment rows through scalikejdbc, running each operation in the session that
 * withDBSession opens for the given IOContext. create inserts a row and builds the record from the
 * generated key, save overwrites a row by id, and destroy deletes one. Single-row lookups also
 * load the content bytes, while the issue-wide lookups select only metadata columns. Counting
 * helpers and a per-space storage total complete the set, and every query built here uses the
 * shared alias `a`.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.AttachmentRecord
import backlog.support.IOContext
import scalikejdbc._

object AttachmentDao extends DaoOnJDBC {

  /**
   * Shared alias for all builder queries, so result columns are read back through a.resultName
   * under matching names.
   */
  val a = AttachmentRecord.syntax("a")

  def create(issueId: Int,
             name: String,
             size: Int,
             content: Option[Array[Byte]],
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit io: IOContext): AttachmentRecord = withDBSession(io) { implicit session =>
    // The record is returned from the arguments plus the generated key, without reading the row
    // back; toInt keeps the low 32 bits of the Long key.
    val column = AttachmentRecord.column
    val generatedKey = withSQL {
      insert.into(AttachmentRecord)
        .columns(
          column.field("issueId"),
          column.field("name"),
          column.field("size"),
          column.field("content"),
          column.field("createdUserId"),
          column.field("created"),
          column.field("updatedUserId"),
          column.field("updated")
        )
        .values(
          issueId,
          name,
          size,
          content,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.updateAndReturnGeneratedKey.apply()

    AttachmentRecord(
      id = generatedKey.toInt,
      issueId = issueId,
      name = name,
      size = size,
      content = content,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated
    )
  }

  /**
   * Overwrites every column except id, createdUserId and created, then returns the input record
   * whether or not a row with its id existed.
   */
  def save(record: AttachmentRecord)(implicit io: IOContext): AttachmentRecord = withDBSession(io) { implicit session =>
    val column = AttachmentRecord.column
    withSQL {
      update(AttachmentRecord as a)
        .set(
          column.field("issueId")       -> record.issueId,
          column.field("name")          -> record.name,
          column.field("size")          -> record.size,
          column.field("content")       -> record.content,
          column.field("updatedUserId") -> record.updatedUserId,
          // the update time is bound as a timestamp of its instant
          column.field("updated").->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
            ps.setTimestamp(idx, Timestamp.from(v.toInstant))
          })
        )
        .where
        .eq(a.field("id"), record.id)
    }.update().apply()
    record
  }

  /**
   * Deleting an id that has no row changes nothing and raises no error.
   */
  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = AttachmentRecord.column
    withSQL {
      delete.from(AttachmentRecord).where.eq(column.field("id"), id)
    }.update().apply()
  }

  // the content column is read into the record as well
  def findById(attachmentId: Int)(implicit io: IOContext): Option[AttachmentRecord] = withDBSession(io) { implicit session =>
    // bytesOpt turns a NULL content column into None, overriding whatever the record mapper put in
    // content.
    withSQL {
      select
        .from(AttachmentRecord as a)
        .where
        .eq(a.field("id"), attachmentId)
    }.map(rs => AttachmentRecord(a.resultName)(rs).copy(content = rs.bytesOpt(a.resultName.field("content")))).single().apply()
  }

  /**
   * Matches only when the attachment belongs to the given issue, so an existing id under another
   * issue gives None.
   */
  def findById(issueId: Int, attachmentId: Int)(implicit io: IOContext): Option[AttachmentRecord] = withDBSession(io) {
    implicit session =>
      withSQL {
        select
          .from(AttachmentRecord as a)
          .where
          .eq(a.field("id"), attachmentId)
          .and
          .eq(a.field("issueId"), issueId)
      }.map(rs => AttachmentRecord(a.resultName)(rs).copy(content = rs.bytesOpt(a.resultName.field("content")))).single().apply()
  }

  /**
   * The content column is not selected, so these records carry no file bytes; use findContent for
   * them.
   */
  def findByIssueId(issueId: Int)(implicit io: IOContext): List[AttachmentRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select(
        a.result.field("id"),
        a.result.field("issueId"),
        a.result.column("name"),
        a.result.field("size"),
        a.result.field("createdUserId"),
        a.result.field("created"),
        a.result.field("updatedUserId"),
        a.result.field("updated")
      ).from(AttachmentRecord as a)
        .where
        .eq(a.field("issueId"), issueId)
    }.map(AttachmentRecord(a.resultName)).list().apply()
  }

  /**
   * single() throws if more than one row shares this issue and name, and gives None if none does.
   */
  def findByIssueIdAndName(issueId: Int, name: String)(implicit io: IOContext): Option[AttachmentRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select(
          a.result.field("id"),
          a.result.field("issueId"),
          a.result.column("name"),
          a.result.field("size"),
          a.result.field("createdUserId"),
          a.result.field("created"),
          a.result.field("updatedUserId"),
          a.result.field("updated")
        ).from(AttachmentRecord as a)
          .where
          .eq(a.field("issueId"), issueId)
          .and
          .eq(a.field("name"), name)
      }.map(AttachmentRecord(a.resultName)).single().apply()
    }

  /**
   * count always yields exactly one row, so get does not fail, and an issue without attachments
   * gives 0.
   */
  def countByIssueId(issueId: Int)(implicit io: IOContext): Long = withDBSession(io) { implicit session =>
    withSQL {
      select(sqls"count(id)").from(AttachmentRecord as a).where.eq(a.field("issueId"),
        issueId)
    }.map(_.long(1)).single().apply().get
  }

  /**
   * Returns which of the given ids exist, for example ids 1, 2, 3 with only 2 stored gives
   * List(2).
   */
  def findIdsByIds(attachmentIds: Seq[Int])(implicit io: IOContext): List[Int] = withDBSession(io) { implicit session =>
    withSQL {
      select(a.result.field("id"))
        .from(AttachmentRecord as a)
        .where
        .in(a.field("id"), attachmentIds)
    }.map(_.int(a.resultName.field("id"))).list().apply()
  }

  /**
   * True when at least one row has this id.
   */
  def exists(id: Int)(implicit io: IOContext): Boolean = withDBSession(io) { implicit session =>
    withSQL {
      select(sqls"count(id)")
        .from(AttachmentRecord as a)
        .where
        .eq(a.field("id"), id)
    }.map(_.int(1)).single().apply().get > 0
  }

  /**
   * None when no row has this id; the single selected column is read by position.
   */
  def findContent(id: Int)(implicit io: IOContext): Option[Array[Byte]] =withDBSession(io) { implicit session =>
    withSQL {
      select(a.result.field("content"))
        .from(AttachmentRecord as a)
        .where
        .eq(a.field("id"), id)
    }.map(_.bytes(1)).single().apply()
  }

  /**
   * Same count as countByIssueId but over count(*) and read as an Int.
   */
  def countAttachmentOfIssue(issueId: Int)(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    withSQL {
      select(sqls"count(*)").from(AttachmentRecord as a)
        .where
        .eq(a.field("issueId"), issueId)
    }.map(_.int(1)).single().apply().get
  }

  /**
   * Adds issue attachment sizes and page attachment sizes within one space; the space_id filter
   * drops rows with no project, making the left joins act as inner joins. Each inner SUM is NULL
   * when it has no rows and the outer SUM skips NULLs, so issue sizes 100 and 200 with page size
   * 50 give 350, and a space with neither gives NULL, which longOpt and getOrElse turn into 0.
   */
  def getAttachmentTotalSizeBySpaceId(spaceId: Int)(implicit io: IOContext): Long = withDBSession(io) { implicit session =>
    sql"""
       SELECT SUM(a.sum_count) FROM (
       SELECT
       	SUM(attachment.size) AS sum_count
       FROM
       	attachment LEFT JOIN issue ON
       	attachment.issue_id = issue.id
       	LEFT JOIN project ON
       	issue.project_id = project.id
       WHERE
       	project.space_id=${spaceId}
       UNION ALL
       SELECT
       	SUM(page_attachment.size) AS sum_count
       FROM
       	page_attachment LEFT JOIN page ON
       	page_attachment.page_id = page.id
       	LEFT JOIN project ON
       	page.project_id = project.id
       WHERE
       	project.space_id=${spaceId}
       ) AS a
        """.map(_.longOpt(1)).single().apply().flatten.getOrElse(0L)
  }
}
