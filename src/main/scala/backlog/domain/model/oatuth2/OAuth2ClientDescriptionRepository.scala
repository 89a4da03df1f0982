/*
 * Declares the asynchronous store of a client's per-language descriptions. One is read by its
 * description id, or all are read for a client id. The store also adds and removes descriptions.
 */
package backlog.domain.model.oatuth2

import backlog.support.IOContext

import scala.concurrent.Future

trait OAuth2ClientDescriptionRepository {

  def descriptionsOfId(id: OAuth2ClientDescriptionId)(implicit io: IOContext): Future[OAuth2ClientDescription]

  def allDescriptionsOfClientId(clientId: String)(implicit io: IOContext): Future[List[OAuth2ClientDescription]]

  def add(description: OAuth2ClientDescription)(implicit io: IOContext): Future[OAuth2ClientDescription]

  def remove(description: OAuth2ClientDescription)(implicit io: IOContext): Future[Unit]
}
