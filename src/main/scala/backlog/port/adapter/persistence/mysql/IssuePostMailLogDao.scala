/*
 * Reads, inserts and deletes issue post mail log rows through scalikejdbc, each call running in a
 * session taken from the given IOContext. create derives the returned record from the inputs plus
 * the database-generated key rather than reading the row back.
 */
package backlog.port.adapter.persistence.mysql

import scalikejdbc._
import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.IssuePostMailLogRecord
import java.time.ZonedDateTime
import backlog.support.IOContext

// FIXME insert文呼んだあとにIDを取得する場合、冗長すぎるのでいつかやり方を考える
object IssuePostMailLogDao extends DaoOnJDBC {
  /**
   * The aliased syntax serves the select, where resultName matches prefixed result columns back to
   * record fields.
   */
  val ipml = IssuePostMailLogRecord.syntax("ipml")
  val column = IssuePostMailLogRecord.column

  /**
   * Yields None when no row has this id.
   */
  def find(id: Int)(implicit ctx: IOContext): Option[IssuePostMailLogRecord] = withDBSession(ctx) { implicit session =>
    withSQL {
      select.from(IssuePostMailLogRecord as ipml).where.eq(ipml.field("id"), id)
    }.map(rs => IssuePostMailLogRecord(ipml.resultName)(rs)).single().apply()
  }

  def create(errors: Option[String] = None, projectId: Option[Int] = None, issueId: Option[Int] = None,
             issuePostMailRuleId: Option[Int] = None, mailAddress: Option[String] = None, subject: Option[String] = None,
             body: Option[String] = None, created: ZonedDateTime)(implicit ctx: IOContext): IssuePostMailLogRecord = withDBSession(ctx) { implicit session =>
    // Defaulted None arguments are inserted as SQL NULL; only created is required.
    val generatedKey = withSQL {
      insert.into(IssuePostMailLogRecord).columns(
        column.field("errors"),
        column.field("projectId"),
        column.field("issueId"),
        column.field("issuePostMailRuleId"),
        column.field("mailAddress"),
        column.field("subject"),
        column.field("body"),
        column.field("created")
      ).values(errors, projectId, issueId, issuePostMailRuleId, mailAddress, subject, body, created)
    }.updateAndReturnGeneratedKey().apply()
    // The generated key arrives as a Long and is narrowed with toInt.
    IssuePostMailLogRecord(id = generatedKey.toInt, errors = errors, projectId = projectId, issueId = issueId,
      issuePostMailRuleId = issuePostMailRuleId, mailAddress = mailAddress, subject = subject, body = body, created = created)
  }

  /**
   * Only entity.id is used, so a record whose row is already gone deletes nothing, without error.
   */
  def destroy(entity: IssuePostMailLogRecord)(implicit ctx: IOContext): Unit = withDBSession(ctx) { implicit session =>
    withSQL {
      delete.from(IssuePostMailLogRecord).where.eq(column.field("id"), entity.id)
    }.update.apply()
  }

}
