package backlog.domain.model.git

import backlog.domain.model.licence.Licence
import backlog.domain.model.project.Project
import backlog.domain.model.space.{ Space, User }

/** Moves and deletes the directory that holds a project's git repositories; results are HTTP status codes. */
trait GitDirectoryClient {

  def moveGit(space: Space, licence: Licence, oldProject: Project, modifiedProject: Project, user: User): Int

  def deleteGit(space: Space, licence: Licence, project: Project, user: User): Int
}
