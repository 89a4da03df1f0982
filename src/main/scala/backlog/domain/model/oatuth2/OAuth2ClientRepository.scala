/*
 * Declares the asynchronous store of registered clients. A client is read by id, by id together
 * with a disabled flag, or by id and secret, and the store adds and updates clients.
 */
package backlog.domain.model.oatuth2

import backlog.support.IOContext

import scala.concurrent.Future

trait OAuth2ClientRepository {

  def clientOfId(id: OAuth2ClientId)(implicit io: IOContext): Future[OAuth2Client]

  def clientOfId(id: OAuth2ClientId, disabled: Boolean)(implicit io: IOContext): Future[OAuth2Client]

  def clientOfClientIdAndSecret(clientId: OAuth2ClientId, clientSecret: String)(implicit io: IOContext): Future[OAuth2Client]

  def add(client: OAuth2Client)(implicit io: IOContext): Future[OAuth2Client]

  def update(client: OAuth2Client)(implicit io: IOContext): Future[OAuth2Client]
}
