/*
 * Reads, inserts and deletes webhook execution history rows through scalikejdbc, each call running
 * in a database session that withDBSession opens from the supplied IOContext. create writes one
 * row and rebuilds the record from its own arguments plus the generated key, so the caller gets
 * the stored values without a second query. find and destroy both select the row by its id column.
 */
package backlog.port.adapter.persistence.mysql

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.WebhookExecutionHistoryRecord
import backlog.support.IOContext
import java.time.ZonedDateTime

object WebhookExecutionHistoryDao extends DaoOnJDBC {
  import scalikejdbc._

  /**
   * Aliased syntax for select queries; the result mapping reads columns through weh.resultName, so
   * the query and the mapping must use this same alias.
   */
  val weh = WebhookExecutionHistoryRecord.syntax("weh")
  /**
   * Unaliased column names for insert and delete statements, which take no table alias.
   */
  val column = WebhookExecutionHistoryRecord.column

  def find(id: Long)(implicit io: IOContext): Option[WebhookExecutionHistoryRecord] = withDBSession(io) { implicit s =>
    withSQL {
      // single() yields None when no row has this id.
      select.from(WebhookExecutionHistoryRecord as weh).where.eq(weh.field("id"), id)
    }.map(rs => WebhookExecutionHistoryRecord(weh.resultName)(rs)).single().apply()
  }

  def create(jobQueueId: Long,
             projectId: Int,
             webhookId: Option[Int] = None,
             name: String,
             hookUrl: String,
             event: Int,
             content: Option[String] = None,
             statusCode: Option[Int] = None,
             createdUserId: Option[Int] = None,
             created: ZonedDateTime,
             updatedUserId: Option[Int] = None,
             updated: ZonedDateTime
            )(implicit io: IOContext): WebhookExecutionHistoryRecord = withDBSession(io) { implicit s =>
    // The column list and the values list pair up by position, so a new field must go into both at
    // the same place.
    val generatedKey = withSQL {
      insert.into(WebhookExecutionHistoryRecord).columns(
        column.field("jobQueueId"),
        column.field("projectId"),
        column.field("webhookId"),
        column.field("name"),
        column.field("hookUrl"),
        column.field("event"),
        column.field("content"),
        column.field("statusCode"),
        column.field("createdUserId"),
        column.field("created"),
        column.field("updatedUserId"),
        column.field("updated")
      ).values(
        jobQueueId,
        projectId,
        webhookId,
        name,
        hookUrl,
        event,
        content,
        statusCode,
        createdUserId,
        created,
        updatedUserId,
        updated
      )
    }.updateAndReturnGeneratedKey().apply()

    WebhookExecutionHistoryRecord(
      id = generatedKey,
      jobQueueId = jobQueueId,
      projectId = projectId,
      webhookId = webhookId,
      name = name,
      hookUrl = hookUrl,
      event = event,
      content = content,
      statusCode = statusCode,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated)
  }

  /**
   * Only entity.id is used; a missing id deletes zero rows without an error.
   */
  def destroy(entity: WebhookExecutionHistoryRecord)(implicit io: IOContext): Unit = withDBSession(io) { implicit s =>
    withSQL {
      delete.from(WebhookExecutionHistoryRecord).where.eq(column.field("id"), entity.id)
    }.update().apply()
  }

}
