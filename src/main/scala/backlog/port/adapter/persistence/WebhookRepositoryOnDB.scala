/*
 * Implements the webhook repository over a DAO. Each blocking DAO call is wrapped in a Future that
 * runs on the dbOperations execution context. Reads turn stored records into domain webhooks, and
 * the activity-filtered listing builds on the project-wide listing. Writes either create a row
 * from the webhook's fields or save the record converted from it.
 */
package backlog.port.adapter.persistence

import backlog.domain.model.activity.ActivityType
import backlog.domain.model.project.ProjectId
import backlog.domain.model.webhook.{ Webhook, WebhookId, WebhookRepository }
import backlog.port.adapter.persistence.mysql.WebhookDao
import backlog.port.adapter.persistence.record.WebhookRecord
import backlog.support.{ Contexts, IOContext }

import javax.inject.Inject
import scala.concurrent.Future

class WebhookRepositoryOnDB @Inject()(contexts: Contexts) extends WebhookRepository {

  override def webhookOfId(projectId: ProjectId, id: WebhookId)(
      implicit io: IOContext
  ): Future[Webhook] = {
    // The throw happens inside the Future body, so a missing row comes back as a failed Future
    // holding NoSuchElementException rather than an immediate exception.
    Future {
      WebhookDao
        .find(projectId.value, id.value)
        .map(WebhookRecord.toWebhook)
        .getOrElse(throw new NoSuchElementException(s"No such webhook: [projectId: $projectId, id: $id]"))
    }(contexts.dbOperations)
  }

  override def allWebhookOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[Webhook]] = {
    Future {
      WebhookDao.findByProjectId(projectId.value).map(WebhookRecord.toWebhook)
    }(contexts.dbOperations)
  }

  override def allWebhookOfProject(projectId: ProjectId, activityType: ActivityType)(
      implicit io: IOContext
  ): Future[List[Webhook]] = {
    // Loads every webhook of the project, then filters them in memory; the map also runs on
    // dbOperations.
    allWebhookOfProject(projectId).map(_.filter(_.containsActivityType(activityType)))(contexts.dbOperations)
  }

  override def add(webhook: Webhook)(implicit io: IOContext): Future[Webhook] = {
    Future {
      // Events are stored as one comma-joined string of their values; for example, values 1 and 2
      // become "1,2".
      WebhookRecord.toWebhook(
        WebhookDao.create(
          projectId = webhook.projectId.value,
          name = webhook.name,
          description = webhook.description,
          hookUrl = webhook.hookUrl,
          allEvent = webhook.allEvent,
          events = webhook.events.map(_.value).mkString(","),
          displayOrder = webhook.displayOrder,
          createdUserId = webhook.createdUserId.map(_.value),
          created = webhook.created,
          updatedUserId = webhook.updatedUserId.map(_.value),
          updated = webhook.updated
        )
      )
    }(contexts.dbOperations)
  }

  override def update(webhook: Webhook)(implicit io: IOContext): Future[Webhook] = {
    Future {
      WebhookDao.save(record = WebhookRecord.toRecord(webhook))
      // Returns the caller's webhook unchanged instead of re-reading the saved row.
      webhook
    }(contexts.dbOperations)
  }

  override def remove(webhookId: WebhookId)(implicit io: IOContext): Future[Unit] = {
    Future {
      WebhookDao.remove(webhookId.value)
    }(contexts.dbOperations)
  }
}
