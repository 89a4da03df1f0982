/*
 * Keeps users' per-project mail settings, keyed by user and project; the lookup yields an Option,
 * and remove goes by that key pair rather than by a setting.
 */
package backlog.domain.model.space

import scala.concurrent.Future

import backlog.domain.model.project.ProjectId
import backlog.support.IOContext

trait UserProjectMailSettingRepository {
  def optUserProjectMailSettingOfUserAndProject(userId: UserId, projectId: ProjectId)(implicit io: IOContext): Future[Option[UserProjectMailSetting]]
  def add(userProjectMailSetting: UserProjectMailSetting)(implicit io: IOContext): Future[UserProjectMailSetting]
  def remove(userId: UserId, projectId: ProjectId)(implicit io: IOContext): Future[Unit]
  def removeNotProjectUser(projectIds: List[ProjectId])(implicit io: IOContext): Future[Unit]
}
