/*
 * Reads and changes a project's webhooks; looking up one webhook needs both the project and the
 * webhook id, while remove takes the id alone. Calls return Futures under an implicit IOContext.
 */
package backlog.domain.model.webhook

import backlog.domain.model.activity.ActivityType
import backlog.domain.model.project.ProjectId
import backlog.support.IOContext

import scala.concurrent.Future

trait WebhookRepository {

  def webhookOfId(projectId: ProjectId, id: WebhookId)(implicit io: IOContext): Future[Webhook]

  /**
   * Without an activity type, gives every webhook of the project.
   */
  def allWebhookOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[Webhook]]

  /** The webhooks of the project that are called on activities of activityType. */
  def allWebhookOfProject(projectId: ProjectId, activityType: ActivityType)(implicit io: IOContext): Future[List[Webhook]]

  def add(webhook: Webhook)(implicit io: IOContext): Future[Webhook]

  def update(webhook: Webhook)(implicit io: IOContext): Future[Webhook]

  def remove(webhookId: WebhookId)(implicit io: IOContext): Future[Unit]
}
