package backlog.domain.model.subversion

import backlog.domain.model.licence.Licence
import backlog.domain.model.project.Project
import backlog.domain.model.space.{ Space, User }

/** Moves and deletes the directory of a project's hosted Subversion repositories; results are HTTP status codes. */
trait SubversionDirectoryClient {

  def moveSVN(space: Space, licence: Licence, oldProject: Project, modifiedProject: Project, user: User): Int

  def deleteSVN(space: Space, licence: Licence, project: Project, user: User): Int
}
