/*
 * Loads and saves each user's original data (mail address, name, icon and audit fields) through
 * UserOriginalDataDao, running every DAO call in a Future on contexts.dbOperations. Lookup by user
 * id maps the row to the domain type and fails the Future when there is none. add copies fields
 * into create by name, while update converts through UserOriginalDataRecord.toRecord and saves.
 * Both return their argument unchanged.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.space.{UserId, UserOriginalData, UserOriginalDataRepository}
import backlog.port.adapter.persistence.mysql.UserOriginalDataDao
import backlog.port.adapter.persistence.record.UserOriginalDataRecord
import backlog.support.Contexts
import backlog.support.IOContext

import scala.concurrent.Future

class UserOriginalDataRepositoryOnDB @Inject()(contexts: Contexts)
    extends UserOriginalDataRepository {

  override def userOriginalDataOfUser(userId: UserId)(
      implicit io: IOContext): Future[UserOriginalData] = Future {
    // An absent row becomes a failed Future carrying NoSuchElementException, with the user id in
    // its message.
    UserOriginalDataDao
      .findByUserId(userId.value)
      .map(UserOriginalDataRecord.toUserOriginalData)
      .getOrElse(throw new NoSuchElementException(s"No such UserOriginalData.(userId:$userId)"))
  }(contexts.dbOperations)

  override def add(userOriginalData: UserOriginalData)(
      implicit io: IOContext): Future[UserOriginalData] = Future {
    // mailAddress, name and icon pass through as they are. Only user ids are unwrapped to raw
    // values, and absent audit ids stay None.
    UserOriginalDataDao.create(
      userId = userOriginalData.userId.value,
      mailAddress = userOriginalData.mailAddress,
      name = userOriginalData.name,
      icon = userOriginalData.icon,
      createdUserId = userOriginalData.createdUserId.map(_.value),
      created = userOriginalData.created,
      updatedUserId = userOriginalData.updatedUserId.map(_.value),
      updated = userOriginalData.updated
    )
    userOriginalData
  }(contexts.dbOperations)

  override def update(userOriginalData: UserOriginalData)(
      implicit io: IOContext): Future[UserOriginalData] = Future {
    UserOriginalDataDao.save(UserOriginalDataRecord.toRecord(userOriginalData))
    userOriginalData
  }(contexts.dbOperations)
}
