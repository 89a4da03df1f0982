/*
 * Stores and reads user login history through LoginHistoryDao, with each method wrapping one DAO
 * call in a Future run on the contexts.dbOperations execution context. Domain wrappers such as
 * UserId are unwrapped with .value before they reach the DAO, and optional ones are mapped so
 * absent values stay None. The add method inserts a row and returns the given history carrying the
 * id the DAO produced; the other methods return DAO results as they are.
 */
package backlog.port.adapter.persistence

import java.time.ZonedDateTime

import scala.concurrent.Future

import backlog.domain.model.space.{ LoginHistory, LoginHistoryId, LoginHistoryRepository, UserId }
import backlog.port.adapter.persistence.mysql.LoginHistoryDao
import backlog.support.{ Contexts, IOContext }
import javax.inject.Inject

class LoginHistoryRepositoryOnDB @Inject() (contexts: Contexts) extends LoginHistoryRepository {

  override def optOldestLoginHistoryUpdatedOfUser(userId: UserId, count: Int)(
      implicit io: IOContext
  ): Future[Option[ZonedDateTime]] =
    // The second argument list selects dbOperations, so the DAO call runs there rather than on any
    // implicit context of the caller; the IOContext is handed to the DAO explicitly.
    Future {
      LoginHistoryDao.oldestLoginHistoryUpdatedOfUser(userId.value, count)(io)
    }(contexts.dbOperations)

  override def countOfUser(userId: UserId)(implicit io: IOContext): Future[Int] =
    Future {
      LoginHistoryDao.countOfUser(userId.value)(io)
    }(contexts.dbOperations)

  override def add(loginHistory: LoginHistory)(implicit io: IOContext): Future[LoginHistory] =
    Future {
      val id = LoginHistoryDao
        .create(
          locale = loginHistory.locale,
          localName = loginHistory.localName,
          localAddr = loginHistory.localAddr,
          localPort = loginHistory.localPort,
          remoteHost = loginHistory.remoteHost,
          remoteAddr = loginHistory.remoteAddr,
          remotePort = loginHistory.remotePort,
          userAgent = loginHistory.userAgent,
          acceptLanguage = loginHistory.acceptLanguage,
          acceptEncoding = loginHistory.acceptEncoding,
          acceptCharset = loginHistory.acceptCharset,
          clientTimezoneOffset = loginHistory.clientTimezoneOffset,
          spaceId = loginHistory.spaceId.map(_.value),
          userId = loginHistory.userId.map(_.value),
          userUserId = loginHistory.userUserId,
          userLang = loginHistory.userLang.map(_.value),
          userTimezone = loginHistory.userTimezone,
          createdUserId = loginHistory.createdUserId.map(_.value),
          created = loginHistory.created,
          updatedUserId = loginHistory.updatedUserId.map(_.value),
          updated = loginHistory.updated
        )
        .id
      // Only the id changes: all other fields, including created and updated, come back exactly as
      // supplied rather than being read back from the stored row.
      loginHistory.copy(id = LoginHistoryId(id))
    }(contexts.dbOperations)

  override def removeOlderThanUpdatedByUser(userId: UserId, date: ZonedDateTime)(
      implicit io: IOContext
  ): Future[Unit] =
    Future {
      LoginHistoryDao.destroyOlderThanUpdatedByUser(userId.value, date)(io)
    }(contexts.dbOperations)

}
