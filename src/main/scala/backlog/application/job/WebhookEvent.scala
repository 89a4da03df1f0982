package backlog.application.job

import java.time.ZonedDateTime

import backlog.domain.model.activity.{ ActivityType, ProjectActivityContent, ProjectActivityId }
import backlog.domain.model.notification.NotifiedUser
import backlog.domain.model.project.Project
import backlog.domain.model.space.User

/** What a webhook is sent about one project activity. */
case class WebhookEvent(
    id: ProjectActivityId,
    project: Project,
    activityType: ActivityType,
    content: ProjectActivityContent,
    notifications: List[NotifiedUser],
    createdUser: Option[User],
    created: ZonedDateTime
)
