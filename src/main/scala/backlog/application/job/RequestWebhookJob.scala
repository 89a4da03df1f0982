/*
 * Names the webhook request job and builds its context, which holds the webhook id and the project
 * activity id, each turned into a string with toString under its own parameter key.
 */
package backlog.application.job

import backlog.domain.model.activity.ProjectActivityId
import backlog.domain.model.job.JobContext
import backlog.domain.model.webhook.WebhookId

/** Calls one webhook with one project activity (as a WebhookEvent). */
object RequestWebhookJob {

  val name = "RequestWebhookJob"

  val PARAM_WEBHOOK_ID = "webhookId"

  val PARAM_PROJECT_ACTIVITY_ID = "projectActivityId"

  def createJobContext(webhookId: WebhookId, projectActivityId: ProjectActivityId): JobContext =
    JobContexts.of(PARAM_WEBHOOK_ID -> webhookId.value.toString, PARAM_PROJECT_ACTIVITY_ID -> projectActivityId.value.toString)
}
