/*
 * Pairs a project with the UserRecentProject record kept for it.
 */
package backlog.application.api.project

import backlog.domain.model.project.{ Project, UserRecentProject }

case class UserRecentProjectJson(project: Project, userRecentProject: UserRecentProject)
