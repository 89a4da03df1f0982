/*
 * Typed ids for webhooks (Int) and their execution records (Long).
 */
package backlog.domain.model.webhook

case class WebhookId(value: Int)

case class WebhookExecutionHistoryId(value: Long)
