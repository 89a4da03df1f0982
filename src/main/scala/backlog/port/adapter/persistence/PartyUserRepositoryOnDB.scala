/*
 * Deletes a user's party-user rows through PartyUserDao on the dbOperations context.
 */
package backlog.port.adapter.persistence

import backlog.domain.model.space.{PartyUserRepository, UserId}
import backlog.port.adapter.persistence.mysql.PartyUserDao
import backlog.support.{Contexts, IOContext}
import javax.inject.Inject

import scala.concurrent.Future

class PartyUserRepositoryOnDB @Inject() (contexts: Contexts) extends PartyUserRepository {

  override def removeByUserId(userId: UserId)(implicit ctx: IOContext): Future[UserId] = Future {
    PartyUserDao.destroyByUserId(userId.value)
    // The DAO's result is ignored, and the Future completes with the same UserId it was given.
    userId
  }(contexts.dbOperations)

}
