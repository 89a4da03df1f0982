/*
 * Stores and looks up OAuth2 access tokens in the database through OAuth2AccessTokenDao,
 * converting between DAO records and domain tokens with the helpers imported from
 * OAuth2AccessTokenRecord. Every method wraps its DAO call in a Future run explicitly on
 * contexts.dbOperations rather than on an implicit execution context. The three lookups fail their
 * Future with NoSuchElementException when no row matches.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import scala.concurrent.Future

import backlog.domain.model.oatuth2.{ OAuth2AccessToken, OAuth2AccessTokenRepository, OAuth2ClientId }
import backlog.domain.model.space.UserId
import backlog.port.adapter.persistence.mysql.OAuth2AccessTokenDao
import backlog.port.adapter.persistence.record.OAuth2AccessTokenRecord
import backlog.support.{ Contexts, IOContext }

class OAuth2AccessTokenRepositoryOnDB @Inject() (contexts: Contexts) extends OAuth2AccessTokenRepository {

  import OAuth2AccessTokenRecord._

  /**
   * A missing row becomes a failed Future rather than an empty Option, so callers must recover
   * from NoSuchElementException to handle "not found".
   */
  override def accessToken(accessToken: String)(implicit io: IOContext): Future[OAuth2AccessToken] = Future {
    OAuth2AccessTokenDao.findByAccessToken(accessToken).map(toOAuth2AccessToken).getOrElse {
      throw new NoSuchElementException(s"No such AccessToken. (accessToken:$accessToken)")
    }
  }(contexts.dbOperations)

  override def accessTokenOfRefreshToken(refreshToken: String)(implicit io: IOContext): Future[OAuth2AccessToken] = Future {
    OAuth2AccessTokenDao.findByRefreshToken(refreshToken).map(toOAuth2AccessToken).getOrElse {
      throw new NoSuchElementException(s"No such AccessToken. (refreshToken:$refreshToken)")
    }
  }(contexts.dbOperations)

  /**
   * The lookup uses the raw userId value, while the error message prints the whole UserId.
   */
  override def accessTokenOfUserIdAndClientId(userId: UserId, clientId: String)(implicit io: IOContext): Future[OAuth2AccessToken] = Future {
    OAuth2AccessTokenDao.findByUserIdAndClientId(userId.value, clientId).map(toOAuth2AccessToken).getOrElse {
      throw new NoSuchElementException(s"No such AccessToken. (userId:$userId, clientId:$clientId)")
    }
  }(contexts.dbOperations)

  /**
   * The result is built from the record that create returns, not from the argument, so it shows
   * the values as inserted.
   */
  override def add(accessToken: OAuth2AccessToken)(implicit io: IOContext): Future[OAuth2AccessToken] = Future {
    toOAuth2AccessToken(
      OAuth2AccessTokenDao.create(
        userId = accessToken.userId.value,
        oauth2ClientId = accessToken.oauth2ClientId.value,
        accessToken = accessToken.accessToken,
        refreshToken = accessToken.refreshToken,
        createdUserId = accessToken.createdUserId.map(_.value),
        created = accessToken.created,
        updatedUserId = accessToken.updatedUserId.map(_.value),
        updated = accessToken.updated)
    )
  }(contexts.dbOperations)

  /**
   * Unlike add, this returns the argument unchanged, so nothing the save alters is reflected in
   * the result.
   */
  override def update(accessToken: OAuth2AccessToken)(implicit io: IOContext): Future[OAuth2AccessToken] = Future {
    OAuth2AccessTokenDao.save(toRecord(accessToken))
    accessToken
  }(contexts.dbOperations)

  /**
   * Deletes the tokens of the given client; the DAO's return value is discarded, giving Unit.
   */
  override def removeOfClientId(clientId: OAuth2ClientId)(implicit io: IOContext): Future[Unit] = Future {
    OAuth2AccessTokenDao.destroyByClientId(clientId.value)
  }(contexts.dbOperations)

  override def removeByUserId(userId: UserId)(implicit io: IOContext): Future[Unit] = Future {
    OAuth2AccessTokenDao.destroyByUserId(userId.value)
  }(contexts.dbOperations)
}
