/*
 * Declares the asynchronous store of OAuth 2.0 access tokens. A token is read by the token itself,
 * by its refresh token, or by user and client. The store also adds and updates tokens, and removes
 * them per client or per user.
 */
package backlog.domain.model.oatuth2

import backlog.domain.model.space.UserId
import backlog.support.IOContext

import scala.concurrent.Future

trait OAuth2AccessTokenRepository {

  def accessToken(accessToken: String)(implicit io: IOContext): Future[OAuth2AccessToken]

  def accessTokenOfRefreshToken(refreshToken: String)(implicit io: IOContext): Future[OAuth2AccessToken]

  /**
   * Takes the client id as a plain String, unlike removeOfClientId, which takes an OAuth2ClientId.
   */
  def accessTokenOfUserIdAndClientId(userId: UserId, clientId: String)(implicit io: IOContext): Future[OAuth2AccessToken]

  def add(accessToken: OAuth2AccessToken)(implicit io: IOContext): Future[OAuth2AccessToken]

  def update(accessToken: OAuth2AccessToken)(implicit io: IOContext): Future[OAuth2AccessToken]

  def removeOfClientId(clientId: OAuth2ClientId)(implicit io: IOContext): Future[Unit]

  def removeByUserId(userId: UserId)(implicit io: IOContext): Future[Unit]
}
