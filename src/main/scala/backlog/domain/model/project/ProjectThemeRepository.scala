/*
 * Declares an asynchronous read of a project's theme, which yields None when the project has no
 * theme.
 */
package backlog.domain.model.project

import scala.concurrent.Future

import backlog.support.IOContext

trait ProjectThemeRepository {
  def optProjectThemeOfProject(projectId: ProjectId)(implicit io: IOContext): Future[Option[ProjectTheme]]
}
