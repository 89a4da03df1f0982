/*
 * Creates, updates and reads per-user settings through UserSettingDao, each inside a Future on
 * contexts.dbOperations. A setting is written field by field on create, or converted with
 * UserSettingRecord.toRecord and saved on update. Reads convert the found record back to the
 * domain type.
 */
package backlog
package port.adapter.persistence

import javax.inject.Inject
import scala.concurrent.Future
import domain.model.space.{ UserId, UserSetting, UserSettingRepository }
import port.adapter.persistence.mysql.UserSettingDao
import port.adapter.persistence.record.UserSettingRecord
import support.{ Contexts, IOContext }

class UserSettingRepositoryOnDB @Inject() (contexts: Contexts) extends UserSettingRepository {

  /**
   * The returned setting is built from the record that create returns, not from the argument.
   */
  override def add(userSetting: UserSetting)(implicit io: IOContext): Future[UserSetting] = Future {
    UserSettingRecord.toUserSetting(
      UserSettingDao.create(
        userId = userSetting.userId.value,
        showCreatedIssue = userSetting.showCreatedIssue,
        usePrivateAddress = userSetting.usePrivateAddress,
        privateAddressKey = userSetting.privateAddressKey,
        lastUpdatedNum = userSetting.lastUpdatedNum,
        lastUpdatedDisabledTypes = userSetting.lastUpdatedDisabledTypes,
        useCollapseComment = userSetting.useCollapseComment,
        useShortcutKey = userSetting.useShortcutKey,
        createdUserId = userSetting.createdUserId.map(_.value),
        created = userSetting.created,
        updatedUserId = userSetting.updatedUserId.map(_.value),
        updated = userSetting.updated
      )
    )
  }(contexts.dbOperations)

  /**
   * After save, the argument is returned unchanged rather than re-read, so the result shows what
   * was passed in.
   */
  override def update(userSetting: UserSetting)(implicit io: IOContext): Future[UserSetting] = Future {
    UserSettingDao.save(UserSettingRecord.toRecord(userSetting))
    userSetting
  }(contexts.dbOperations)

  /**
   * A missing row makes the returned Future fail with NoSuchElementException, so callers must
   * recover from that failure.
   */
  override def userSettingOfUserId(userId: UserId)(implicit io: IOContext): Future[UserSetting] = Future {
    UserSettingDao.findByUserId(userId.value).map(UserSettingRecord.toUserSetting).getOrElse {
      throw new NoSuchElementException(s"No such UserSetting. (userId:$userId)")
    }
  }(contexts.dbOperations)
}
