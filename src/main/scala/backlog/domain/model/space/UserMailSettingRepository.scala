/*
 * Reads and writes users' mail settings; every call takes an implicit IOContext and answers
 * asynchronously with a Future.
 */
package backlog.domain.model.space

import scala.concurrent.Future

import backlog.domain.model.project.ProjectId
import backlog.support.IOContext

trait UserMailSettingRepository {
  /**
   * Gives the settings for the project as one list.
   */
  def allUserMailSettingsOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[UserMailSetting]]
  def userMailSettingOfUserId(userId: UserId)(implicit io: IOContext): Future[UserMailSetting]
  def add(userMailSetting: UserMailSetting)(implicit io: IOContext): Future[UserMailSetting]
  def update(userMailSetting: UserMailSetting)(implicit io: IOContext): Future[UserMailSetting]
}
