package backlog.application.api.activity

import backlog.domain.model.activity.ProjectActivity
import backlog.domain.model.notification.NotifiedUser
import backlog.domain.model.project.Project
import backlog.domain.model.space.User

/** A project activity as the API shows it; editMembers are the users of a member edit. */
case class ProjectActivityJson(
    projectActivity: ProjectActivity,
    project: Project,
    notifications: List[NotifiedUser],
    createdUser: Option[User],
    editMembers: List[User]
)
