/*
 * Reads, inserts and deletes rows linking an issue to a shared file, keyed by the pair of issue id
 * and shared file id. Each method runs its statement in a session that withDBSession gets from the
 * passed IOContext, and the methods need no call order.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.IssueSharedFileLinkRecord
import backlog.support.IOContext

import scalikejdbc._

object IssueSharedFileLinkDao extends DaoOnJDBC {

  /**
   * Alias used only by exists; insert and delete name the table's columns without it.
   */
  val isfl = IssueSharedFileLinkRecord.syntax("isfl")

  /**
   * True when one row holds both ids; single raises an error if the pair matches more than one
   * row.
   */
  def exists(issueId: Int, sharedFileId: Int)(implicit ctx: IOContext): Boolean =
    withDBSession(ctx) { implicit session =>
      withSQL {
        select
          .from(IssueSharedFileLinkRecord as isfl)
          .where
          .eq(isfl.field("issueId"), issueId)
          .and
          .eq(isfl.field("sharedFileId"), sharedFileId)
      }.map(IssueSharedFileLinkRecord(isfl.resultName)).single.apply.isDefined
    }

  def create(
      issueId: Int,
      sharedFileId: Int,
      createdUserId: Option[Int] = None,
      created: Option[ZonedDateTime] = None,
      updatedUserId: Option[Int] = None,
      updated: ZonedDateTime
  )(implicit io: IOContext): IssueSharedFileLinkRecord =
    withDBSession(io) { implicit session =>
      val column = IssueSharedFileLinkRecord.column
      withSQL {
        insert
          .into(IssueSharedFileLinkRecord)
          .columns(
            column.field("issueId"),
            column.field("sharedFileId"),
            column.field("createdUserId"),
            column.field("created"),
            column.field("updatedUserId"),
            column.field("updated")
          )
          .values(issueId, sharedFileId, createdUserId, created, updatedUserId, updated)
      }.update.apply()
      // Built from the arguments rather than re-read, so values the database fills in are not
      // reflected.
      IssueSharedFileLinkRecord(
        issueId = issueId,
        sharedFileId = sharedFileId,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }

  /**
   * Deletes every row matching the pair; zero matches is no error, and the affected-row count is
   * dropped.
   */
  def destroy(issueId: Int, sharedFileId: Int)(implicit io: IOContext): Unit =
    withDBSession(io) { implicit session =>
      val column = IssueSharedFileLinkRecord.column
      withSQL {
        delete
          .from(IssueSharedFileLinkRecord)
          .where
          .eq(column.field("issueId"), issueId)
          .and
          .eq(column.field("sharedFileId"), sharedFileId)
      }.update.apply()
    }

}
