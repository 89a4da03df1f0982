/*
 * Persists and loads auto-login user entries through AutologinUserDao, translating between domain
 * objects and their raw id values. Each operation runs its DAO call inside a Future on the
 * dbOperations execution context from the injected Contexts.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.space.{AutoLoginUser, AutoLoginUserId, AutologinUserRepository, UserId}
import backlog.port.adapter.persistence.mysql.AutologinUserDao
import backlog.port.adapter.persistence.record.AutologinUserRecord
import backlog.support.{Contexts, IOContext}

import scala.concurrent.Future

class AutologinUserRepositoryOnDB @Inject() (
  contexts: Contexts
) extends AutologinUserRepository {

  override def optAutoLoginUserOfId(id: AutoLoginUserId)(implicit ctx: IOContext): Future[Option[AutoLoginUser]] =
    Future {
      // A missing row yields None; a found record is converted with
      // AutologinUserRecord.toAutoLoginUser.
      AutologinUserDao.find(id.value).map(AutologinUserRecord.toAutoLoginUser)
    }(contexts.dbOperations)

  override def add(autoLoginUser: AutoLoginUser)(implicit ctx: IOContext): Future[AutoLoginUser] = Future {
    AutologinUserDao.create(autoLoginUser.id.value, autoLoginUser.spaceId.value, autoLoginUser.userId.value,
      autoLoginUser.createdUserId.map(_.value), autoLoginUser.created, autoLoginUser.updatedUserId.map(_.value), autoLoginUser.updated)
    // Returns the caller's own object rather than a re-read row, and the value returned by create
    // is discarded.
    autoLoginUser
  }(contexts.dbOperations)

  override def removeById(autoLoginUserId: AutoLoginUserId)(implicit ctx: IOContext): Future[Unit] = Future {
    AutologinUserDao.destroyById(id = autoLoginUserId.value)
  }(contexts.dbOperations)

  override def removeByUserId(userId: UserId)(implicit ctx: IOContext): Future[Unit] = Future {
    // Keyed by the owning user's id rather than the entry id, unlike removeById.
    AutologinUserDao.destroyByUserId(userId = userId.value)
  }(contexts.dbOperations)
}
