/*
 * Reads, inserts and updates OAuth2 client rows through OAuth2ClientDao, using OAuth2ClientRecord
 * to convert between rows and domain objects. Each method runs its DAO call in a Future on
 * contexts.dbOperations rather than on the caller's context. The implicit IOContext is accepted
 * but not used in these bodies. A lookup that finds no row fails its Future with
 * NoSuchElementException.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject
import backlog.domain.model.oatuth2.{OAuth2Client, OAuth2ClientId, OAuth2ClientRepository}
import backlog.port.adapter.persistence.mysql.OAuth2ClientDao
import backlog.port.adapter.persistence.record.OAuth2ClientRecord
import backlog.support.{Contexts, IOContext}
import scala.concurrent.Future

class OAuth2ClientRepositoryOnDB @Inject() (contexts: Contexts) extends OAuth2ClientRepository {

  override def clientOfId(id: OAuth2ClientId)(implicit io: IOContext): Future[OAuth2Client] = Future {
    OAuth2ClientDao
      .findByClientId(id.value)
      .map(record => OAuth2ClientRecord.toOAuth2Client(record))
      .getOrElse {
        // Throwing inside the Future body makes a miss surface as a failed Future, not as an
        // exception at the call site.
        throw new NoSuchElementException(s"No such OAuth2Client. (id:$id)")
      }
  }(contexts.dbOperations)

  /**
   * The disabled flag goes straight to the DAO, so how it filters rows is decided there. The error
   * message records both values.
   */
  override def clientOfId(id: OAuth2ClientId, disabled: Boolean)(implicit io: IOContext): Future[OAuth2Client] = Future {
    OAuth2ClientDao
      .findByClientId(id.value, disabled)
      .map(record => OAuth2ClientRecord.toOAuth2Client(record))
      .getOrElse {
        throw new NoSuchElementException(s"No such OAuth2Client. (id:$id, disabled:$disabled)")
      }
  }(contexts.dbOperations)

  override def clientOfClientIdAndSecret(clientId: OAuth2ClientId, clientSecret: String)(implicit
      io: IOContext
  ): Future[OAuth2Client] =
    Future {
      OAuth2ClientDao
        .find(clientId.value, clientSecret)
        .map(record => OAuth2ClientRecord.toOAuth2Client(record))
        .getOrElse {
          // The message names only the client id and keeps the secret out of the exception text.
          throw new NoSuchElementException(
            s"No such OAuth2Client. (clientId:$clientId)"
          )
        }
    }(contexts.dbOperations)

  override def add(client: OAuth2Client)(implicit io: IOContext): Future[OAuth2Client] = Future {
    // The result is built from the record that create returns, not from the client passed in.
    OAuth2ClientRecord.toOAuth2Client(
      OAuth2ClientDao
        .create(
          clientId = client.clientId,
          clientType = client.clientType.id,
          clientSecret = client.clientSecret,
          grantType = client.grantType,
          redirectUri = client.redirectUri,
          defaultLang = client.defaultLang,
          iconUrl = client.iconUrl,
          disabled = client.disabled,
          createdUserId = client.createdUserId.map(_.value),
          created = client.created,
          updatedUserId = client.updatedUserId.map(_.value),
          updated = client.updated
        )
    )
  }(contexts.dbOperations)

  override def update(client: OAuth2Client)(implicit io: IOContext): Future[OAuth2Client] = Future {
    // The return value of save is dropped, and the given client is returned as is.
    OAuth2ClientDao.save(OAuth2ClientRecord.toRecord(client))
    client
  }(contexts.dbOperations)

}
