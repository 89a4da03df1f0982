package backlog.domain.model.webhook

import java.time.ZonedDateTime

import backlog.domain.model.activity.ActivityType
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId

/** A URL of a project that is called on its activities: all of them, or only those of events. */
case class Webhook(
    id: WebhookId,
    projectId: ProjectId,
    name: String,
    description: String,
    hookUrl: String,
    allEvent: Boolean,
    events: Seq[ActivityType],
    displayOrder: Int,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) {

  /** Whether this webhook is called on activities of activityType. */
  def containsActivityType(activityType: ActivityType): Boolean = allEvent || events.contains(activityType)
}
