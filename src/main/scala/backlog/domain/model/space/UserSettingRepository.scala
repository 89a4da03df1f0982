/*
 * Adds, updates and looks up a user's settings by UserId; each call takes an implicit IOContext
 * and returns a Future.
 */
package backlog.domain.model.space

import scala.concurrent.Future

import backlog.support.IOContext

trait UserSettingRepository {
  def add(userSetting: UserSetting)(implicit io: IOContext): Future[UserSetting]
  def update(userSetting: UserSetting)(implicit io: IOContext): Future[UserSetting]
  def userSettingOfUserId(userId: UserId)(implicit io: IOContext): Future[UserSetting]
}
