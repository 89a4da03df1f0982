/*
 * Looks up a project's theme by id through ProjectThemeDao on the dbOperations execution context,
 * converting a found record into a ProjectTheme; a missing row yields None rather than a failure.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.project.{ ProjectId, ProjectTheme, ProjectThemeRepository }
import backlog.port.adapter.persistence.mysql.ProjectThemeDao
import backlog.port.adapter.persistence.record.ProjectThemeRecord
import backlog.support.{ Contexts, IOContext }

import scala.concurrent.Future

class ProjectThemeRepositoryOnDB @Inject() (contexts: Contexts) extends ProjectThemeRepository {
  override def optProjectThemeOfProject(projectId: ProjectId)(implicit io: IOContext): Future[Option[ProjectTheme]] = Future {
    ProjectThemeDao.findByProjectId(projectId.value).map { ProjectThemeRecord.toProjectTheme }
  }(contexts.dbOperations)
}
