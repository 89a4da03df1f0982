package backlog.domain.model.webhook

import java.time.ZonedDateTime

import backlog.domain.model.activity.ActivityType
import backlog.domain.model.job.JobQueueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId

/** One call of a webhook by a job: what was sent and the HTTP status it got, if any. */
case class WebhookExecutionHistory(
    id: WebhookExecutionHistoryId,
    jobQueueId: JobQueueId,
    projectId: ProjectId,
    webhookId: Option[WebhookId],
    name: String,
    hookUrl: String,
    event: ActivityType,
    content: Option[String],
    statusCode: Option[Int],
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
)
