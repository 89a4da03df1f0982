/*
 * Reads, inserts and deletes issue-to-version link rows through scalikejdbc, with each version id
 * stored in the linkId column. Every method opens its session through withDBSession with the
 * IOContext passed in, so one DAO call runs as one database session. Finders map rows with the
 * shared alias, while inserts and deletes use plain column names.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.IssueVersionRecord
import backlog.support.IOContext

object IssueVersionDao extends DaoOnJDBC {
  import scalikejdbc._

  /**
   * Table alias shared by both finders; the result mapping reads columns named after this alias,
   * so the select and the mapping must use the same one.
   */
  val iv = IssueVersionRecord.syntax("iv")

  def findByIssueId(issueId: Int)(implicit io: IOContext): List[IssueVersionRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(IssueVersionRecord as iv)
        .where
        .eq(iv.field("issueId"), issueId)
    }.map(IssueVersionRecord(iv.resultName)).list().apply()
  }

  /**
   * Matches any row whose issueId is in ids, so several issues' links come back in one list.
   */
  def findByIssueIds(ids: Seq[Int])(implicit io: IOContext): List[IssueVersionRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
      .from(IssueVersionRecord as iv)
      .where
      .in(iv.field("issueId"), ids)
    }.map(IssueVersionRecord(iv.resultName)).list().apply()
  }

  def create(issueId: Int, linkId: Int, createdUserId: Option[Int], created: ZonedDateTime, updatedUserId: Option[Int], updated: ZonedDateTime)(
    implicit io: IOContext): IssueVersionRecord = withDBSession(io) { implicit session =>

    val column = IssueVersionRecord.column

    withSQL {
      insert
        .into(IssueVersionRecord)
        .columns(column.field("issueId"),
          column.field("linkId"),
          column.field("createdUserId"),
          column.field("created"),
          column.field("updatedUserId"),
          column.field("updated")
        )
        .values(issueId, linkId, createdUserId, created, updatedUserId, updated)
    }.update().apply()

    // Builds the result from the arguments instead of reading the row back, wrapping created in
    // Some to fit the record's field.
    IssueVersionRecord(issueId, linkId, createdUserId, Some(created), updatedUserId, updated)
  }

  /**
   * versionId is compared against the linkId column, so every row for this issue and version is
   * deleted.
   */
  def destroy(issueId: Int, versionId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = IssueVersionRecord.column

    withSQL {
      delete
        .from(IssueVersionRecord)
        .where
        .eq(column.field("issueId"), issueId).and
        .eq(column.field("linkId"), versionId)
    }.update().apply()
  }

  def destroyByIssueId(issueId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = IssueVersionRecord.column

    withSQL {
      delete
        .from(IssueVersionRecord)
        .where
        .eq(column.field("issueId"), issueId)
    }.update().apply()
  }

}
