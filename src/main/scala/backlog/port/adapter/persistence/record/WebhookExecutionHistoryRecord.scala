/*
 * Maps rows of the webhook_execution_history table to an immutable case class through ScalikeJDBC.
 * The companion object names the table and its columns. Its first apply overload turns a
 * SyntaxProvider into its ResultName and passes it to the second, which reads each field from a
 * WrappedResultSet.
 */
package backlog.port.adapter.persistence.record

import scalikejdbc._
import scalikejdbc.jsr310._

import java.time.ZonedDateTime

/**
 * Option fields stand for nullable columns, where SQL NULL becomes None.
 */
case class WebhookExecutionHistoryRecord(
    id: Long,
    jobQueueId: Long,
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
    updated: ZonedDateTime)

object WebhookExecutionHistoryRecord extends SQLSyntaxSupport[WebhookExecutionHistoryRecord] {

  override val tableName = "webhook_execution_history"

  /**
   * Because the columns are listed here, ScalikeJDBC does not read them from database metadata. A
   * field such as jobQueueId resolves to JOB_QUEUE_ID.
   */
  override val columns = Seq("ID",
                             "JOB_QUEUE_ID",
                             "PROJECT_ID",
                             "WEBHOOK_ID",
                             "NAME",
                             "HOOK_URL",
                             "EVENT",
                             "CONTENT",
                             "STATUS_CODE",
                             "CREATED_USER_ID",
                             "CREATED",
                             "UPDATED_USER_ID",
                             "UPDATED")

  def apply(weh: SyntaxProvider[WebhookExecutionHistoryRecord])(
      rs: WrappedResultSet): WebhookExecutionHistoryRecord = apply(weh.resultName)(rs)

  /**
   * The created and updated values need the jsr310 import to convert to ZonedDateTime.
   */
  def apply(weh: ResultName[WebhookExecutionHistoryRecord])(
      rs: WrappedResultSet): WebhookExecutionHistoryRecord = new WebhookExecutionHistoryRecord(
    id = rs.get(weh.id),
    jobQueueId = rs.get(weh.jobQueueId),
    projectId = rs.get(weh.projectId),
    webhookId = rs.get(weh.webhookId),
    name = rs.get(weh.name),
    hookUrl = rs.get(weh.hookUrl),
    event = rs.get(weh.event),
    content = rs.get(weh.content),
    statusCode = rs.get(weh.statusCode),
    createdUserId = rs.get(weh.createdUserId),
    created = rs.get(weh.created),
    updatedUserId = rs.get(weh.updatedUserId),
    updated = rs.get(weh.updated)
  )
}
