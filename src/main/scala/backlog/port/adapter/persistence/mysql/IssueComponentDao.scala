/*
 * Reads, inserts and deletes the rows that link issues to components, using scalikejdbc's query
 * DSL over the issue-component record table. Every method runs its SQL inside the session that
 * withDBSession opens for the given IOContext.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.IssueComponentRecord
import backlog.support.IOContext
import scalikejdbc._

object IssueComponentDao extends DaoOnJDBC {
  import backlog.support.JavaTimeTypeBinder._
  /**
   * Shared alias "ic" that findByIssueIds uses to name columns and map result rows.
   */
  val ic = IssueComponentRecord.syntax("ic")
  /**
   * Returns every link whose issueId appears in ids, in a single IN query.
   */
  def findByIssueIds(ids: Seq[Int])(implicit io: IOContext) =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(IssueComponentRecord as ic)
          .where
          .in(ic.issueId, ids)
      }.map(IssueComponentRecord(ic.resultName)).list().apply()
    }

  def create(issueId: Int,
             linkId: Int,
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit io: IOContext): IssueComponentRecord =
    withDBSession(io) { implicit session =>
      val column = IssueComponentRecord.column
      withSQL {
        insert
          .into(IssueComponentRecord)
          .columns(
            column.issueId,
            column.linkId,
            column.createdUserId,
            column.created,
            column.updatedUserId,
            column.updated
          )
          .values(issueId, linkId, createdUserId, created, updatedUserId, updated)
      }.update().apply()

      // Built from the arguments rather than read back from the database; created is wrapped in
      // Some because the record holds it as an Option.
      IssueComponentRecord(
        issueId = issueId,
        linkId = linkId,
        createdUserId = createdUserId,
        created = Some(created),
        updatedUserId = updatedUserId,
        updated = updated
      )
    }

  /**
   * Matches on both issueId and linkId, so only that one pair is deleted; the record's other
   * fields are ignored.
   */
  def destroy(record: IssueComponentRecord)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = IssueComponentRecord.column
    withSQL {
      delete
        .from(IssueComponentRecord)
        .where
        .eq(column.issueId, record.issueId)
        .and
        .eq(column.linkId, record.linkId)
    }.update().apply()
  }

  /**
   * Deletes every link of the issue, whatever its linkId.
   */
  def destroyByIssueId(issueId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = IssueComponentRecord.column
    withSQL {
      delete
        .from(IssueComponentRecord)
        .where
        .eq(column.issueId, issueId)
    }.update().apply()
  }

}
