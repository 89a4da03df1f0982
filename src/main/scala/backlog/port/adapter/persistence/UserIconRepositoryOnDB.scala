/*
 * Reads and writes user icons through UserIconDao, running each blocking DAO call inside a Future
 * on the dbOperations context imported from contexts. Lookup maps an optional record to the domain
 * UserIcon, add creates a row from the icon's fields, and update saves the converted record.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import scala.concurrent.Future

import backlog.domain.model.space.{ UserIcon, UserIconRepository, UserId }
import backlog.port.adapter.persistence.mysql.UserIconDao
import backlog.port.adapter.persistence.record.UserIconRecord
import backlog.support.{ Contexts, IOContext }

class UserIconRepositoryOnDB @Inject() (contexts: Contexts) extends UserIconRepository {

  import contexts.dbOperations

  def optUserIconOfUser(userId: UserId)(implicit io: IOContext): Future[Option[UserIcon]] = Future {
    UserIconDao.findByUserId(userId.value).map(UserIconRecord.toUserIcon)
  }

  /**
   * The result is built from the record returned by create, not from the argument.
   */
  def add(userIcon: UserIcon)(implicit io: IOContext): Future[UserIcon] = Future {
    UserIconRecord.toUserIcon(
      UserIconDao.create(
        userIcon.userId.value,
        userIcon.directory,
        userIcon.fileName,
        userIcon.width,
        userIcon.height,
        userIcon.createdUserId.map(_.value),
        userIcon.created,
        userIcon.updatedUserId.map(_.value),
        userIcon.updated
      )
    )
  }

  def update(userIcon: UserIcon)(implicit io: IOContext): Future[UserIcon] = Future {
    UserIconDao.save(UserIconRecord.toRecord(userIcon))
    // Returns the argument as passed, not a value read back after saving.
    userIcon
  }
}
