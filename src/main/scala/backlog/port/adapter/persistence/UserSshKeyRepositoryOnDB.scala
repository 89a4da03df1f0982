/*
 * Deletes a user's SSH keys through the DAO, inside a Future run on the dbOperations execution
 * context.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject
import scala.concurrent.Future

import backlog.domain.model.space.{UserId, UserSshKeyRepository}
import backlog.port.adapter.persistence.mysql.UserSshKeyDao
import backlog.support.{Contexts, IOContext}

class UserSshKeyRepositoryOnDB @Inject()(contexts: Contexts) extends UserSshKeyRepository {

  override def removeByUserId(userId: UserId)(implicit ctx: IOContext): Future[UserId] =
    Future {
      UserSshKeyDao.destroyByUserId(userId.value)

      // The DAO's result is ignored; the caller gets back the id it passed in.
      userId
    }(contexts.dbOperations)
}
