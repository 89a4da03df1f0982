/*
 * Adds one record of a webhook call and returns it in a Future.
 */
package backlog.domain.model.webhook

import backlog.support.IOContext

import scala.concurrent.Future

trait WebhookExecutionHistoryRepository {

  def add(history: WebhookExecutionHistory)(implicit io: IOContext): Future[WebhookExecutionHistory]
}
