/*
 * Stores and fetches raw mail bytes keyed by an issue post mail log id, running each scalikejdbc
 * query in a session that withDBSession derives from the IOContext.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.IssuePostMailSourceRecord
import backlog.support.IOContext

import scalikejdbc._

object IssuePostMailSourceDao extends DaoOnJDBC {
  /**
   * Alias used only by find, whose rows map back through ipms.resultName.
   */
  val ipms = IssuePostMailSourceRecord.syntax("ipms")
  val column = IssuePostMailSourceRecord.column

  /**
   * Returns None when no row has the id; single() throws if more than one row matches.
   */
  def find(id: Int)(implicit ctx: IOContext): Option[IssuePostMailSourceRecord] =
    withDBSession(ctx) { implicit session =>
      withSQL {
        select
          .from(IssuePostMailSourceRecord as ipms)
          .where
          .eq(ipms.field("id"), id)
      }.map(IssuePostMailSourceRecord(ipms.resultName)).single().apply()
    }

  def create(
    issuePostMailLogId: Int,
    mailSource: Array[Byte],
    charset: Option[String] = None,
    created: ZonedDateTime
  )(implicit ctx: IOContext): IssuePostMailSourceRecord = withDBSession(ctx) { session =>
    // The database assigns the id, which comes back as a Long and is narrowed with toInt.
    val generatedKey = withSQL {
      insert
        .into(IssuePostMailSourceRecord)
        .columns(
          column.field("issuePostMailLogId"),
          column.field("mailSource"),
          column.field("charset"),
          column.field("created")
        )
        .values(
          issuePostMailLogId,
          mailSource,
          charset,
          created
        )
    }.updateAndReturnGeneratedKey()
      .apply()(session)

    // Built from the arguments rather than re-read, so the returned record holds the values passed
    // in.
    IssuePostMailSourceRecord(
      id = generatedKey.toInt,
      issuePostMailLogId = issuePostMailLogId,
      mailSource = mailSource,
      charset = charset,
      created = created
    )
  }

  /**
   * Only entity.id is used, and the update count is dropped, so deleting an absent row raises
   * nothing.
   */
  def destroy(entity: IssuePostMailSourceRecord)(implicit ctx: IOContext): Unit = withDBSession(ctx) {
    session =>
      withSQL {
        delete
          .from(IssuePostMailSourceRecord)
          .where
          .eq(column.field("id"), entity.id)
      }.update.apply()(session)
  }

}
