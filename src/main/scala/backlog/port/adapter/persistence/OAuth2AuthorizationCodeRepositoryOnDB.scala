/*
 * Loads and deletes OAuth2 authorization codes through the DAO, running each call inside a Future
 * on the contexts.dbOperations executor so blocking database work stays off the caller's thread. A
 * lookup turns the found record into the domain object.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject
import scala.concurrent.Future
import backlog.domain.model.oatuth2.{
  OAuth2AuthorizationCode,
  OAuth2AuthorizationCodeRepository
}
import backlog.domain.model.space.UserId
import backlog.port.adapter.persistence.mysql.OAuth2AuthorizationCodeDao
import backlog.port.adapter.persistence.record.OAuth2AuthorizationCodeRecord
import backlog.support.{Contexts, IOContext}

class OAuth2AuthorizationCodeRepositoryOnDB @Inject() (
    contexts: Contexts)
    extends OAuth2AuthorizationCodeRepository {

  override def authorizationCode(code: String)(
      implicit io: IOContext): Future[OAuth2AuthorizationCode] = {
    Future {
      val record = OAuth2AuthorizationCodeDao.findByCode(code)
      record.map(OAuth2AuthorizationCodeRecord.toOAuth2AuthorizationCode).getOrElse {
        // Thrown inside the Future body, so the caller gets a failed Future with
        // NoSuchElementException, not a synchronous exception.
        throw new NoSuchElementException(s"No such AuthorizationCode. (code:$code)")
      }
    }(contexts.dbOperations)
  }

  override def remove(code: String)(implicit io: IOContext): Future[Unit] = {
    Future {
      OAuth2AuthorizationCodeDao.destroy(code)
    }(contexts.dbOperations)
  }

  override def removeByUserId(userId: UserId)(implicit io: IOContext): Future[Unit] = {
    Future {
      // Passes the raw value of the UserId, so every code stored for that user is removed in one
      // call.
      OAuth2AuthorizationCodeDao.destroyByUserId(userId.value)
    }(contexts.dbOperations)
  }

}
