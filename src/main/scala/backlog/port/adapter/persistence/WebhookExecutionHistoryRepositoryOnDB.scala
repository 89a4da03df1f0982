/*
 * Stores a webhook execution history by unwrapping its domain value types into raw fields for the
 * DAO insert, run in a Future on the dbOperations context. The id generated for the stored record
 * is then copied onto the domain object, which is returned to the caller.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject
import scala.concurrent.Future

import backlog.domain.model.webhook.{
  WebhookExecutionHistory,
  WebhookExecutionHistoryId,
  WebhookExecutionHistoryRepository
}
import backlog.port.adapter.persistence.mysql.WebhookExecutionHistoryDao
import backlog.support.{Contexts, IOContext}

class WebhookExecutionHistoryRepositoryOnDB @Inject()(contexts: Contexts)
    extends WebhookExecutionHistoryRepository {

  override def add(history: WebhookExecutionHistory)(implicit
      io: IOContext
  ): Future[WebhookExecutionHistory] =
    Future {
      // Optional ids are mapped inside their Option, so a None webhook or user id is passed to the
      // DAO as None.
      val record = WebhookExecutionHistoryDao
        .create(
          jobQueueId = history.jobQueueId.value,
          projectId = history.projectId.value,
          webhookId = history.webhookId.map(_.value),
          name = history.name,
          hookUrl = history.hookUrl,
          event = history.event.value,
          content = history.content,
          statusCode = history.statusCode,
          createdUserId = history.createdUserId.map(_.value),
          created = history.created,
          updatedUserId = history.updatedUserId.map(_.value),
          updated = history.updated
        )
      // Only the id is replaced; every other field keeps the value the caller passed in.
      history.copy(id = WebhookExecutionHistoryId(record.id))
    }(contexts.dbOperations)
}
