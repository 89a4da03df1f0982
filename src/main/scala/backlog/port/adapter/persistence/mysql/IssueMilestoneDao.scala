/*
 * Reads, inserts and deletes rows linking issues to linkIds in IssueMilestoneRecord's table, using
 * scalikejdbc's query DSL. Every method runs inside withDBSession(io), which supplies the implicit
 * session, so the caller's IOContext picks the connection.
 */
package backlog
package port.adapter.persistence.mysql

import java.time.ZonedDateTime
import scalikejdbc._
import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.{IssueMilestoneRecord => R}
import backlog.support.IOContext

object IssueMilestoneDao extends DaoOnJDBC {

  /**
   * Table alias used by select queries so that R(im.resultName) can map the aliased result columns
   * back into records.
   */
  val im = R.syntax("im")

  /**
   * Fetches all rows whose issueId appears in ids with a single IN query.
   */
  def findByIssueIds(ids: Seq[Int])(implicit io: IOContext): List[R] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(R as im)
        .where.in(im.field("issueId"), ids)
    }.map(R(im.resultName)).list.apply()
  }

  def create(
    issueId:       Int,
    linkId:        Int,
    createdUserId: Option[Int],
    created:         ZonedDateTime,
    updatedUserId: Option[Int],
    updated:         ZonedDateTime
  )(implicit io: IOContext): R = withDBSession(io) { implicit session =>

    val column = R.column
    withSQL {
      insert.into(R).columns(
        column.field("issueId"),
        column.field("linkId"),
        column.field("createdUserId"),
        column.field("created"),
        column.field("updatedUserId"),
        column.field("updated")
      ).values(
          issueId,
          linkId,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.update.apply
    // The record is built from the arguments, not read back, with created wrapped in Some to fit
    // the record's field.
    R(issueId, linkId, createdUserId, Some(created), updatedUserId, updated)
  }

  /**
   * Deletes rows matching both keys; versionId is compared with the linkId column.
   */
  def destroy(issueId: Int, versionId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = R.column
    withSQL {
      delete.from(R)
        .where.eq(column.field("issueId"), issueId)
        .and.eq(column.field("linkId"), versionId)
    }.update.apply()
  }

  /**
   * Removes every link row of the issue.
   */
  def destroyByIssueId(issueId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = R.column
    withSQL {
      delete.from(R).where.eq(column.field("issueId"), issueId)
    }.update.apply()
  }
}
