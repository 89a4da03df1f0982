/*
 * Declares storage of projects' git settings. A project may have none, so the single lookup
 * answers an Option, while the batch lookup takes many project ids at once.
 */
package backlog.domain.model.git

import scala.concurrent.Future

import backlog.domain.model.project.ProjectId
import backlog.support.IOContext

trait GitSettingRepository {

  def optOfProject(projectId: ProjectId)(implicit io: IOContext): Future[Option[GitSetting]]

  def allGitSettingOfProject(projectIds: Seq[ProjectId])(implicit io: IOContext): Future[List[GitSetting]]

  def add(git: GitSetting)(implicit io: IOContext): Future[GitSetting]

  def update(git: GitSetting)(implicit io: IOContext): Future[GitSetting]
}
