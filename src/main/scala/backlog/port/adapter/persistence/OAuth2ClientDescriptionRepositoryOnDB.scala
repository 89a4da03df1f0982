/*
 * Persists OAuth2 client descriptions by delegating to the DAO and converting records to domain
 * objects. Every method wraps its DAO call in a Future on contexts.dbOperations, so database
 * errors reach the caller as failed Futures. Lookup by id requires a match. Lookup by client id
 * may return any number of descriptions.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject
import scala.concurrent.Future
import backlog.domain.model.oatuth2.{
  OAuth2ClientDescription,
  OAuth2ClientDescriptionId,
  OAuth2ClientDescriptionRepository
}
import backlog.port.adapter.persistence.mysql.OAuth2ClientDescriptionDao
import backlog.port.adapter.persistence.record.OAuth2ClientDescriptionRecord
import backlog.support.{Contexts, IOContext}

class OAuth2ClientDescriptionRepositoryOnDB @Inject() (
    contexts: Contexts)
    extends OAuth2ClientDescriptionRepository {

  override def descriptionsOfId(id: OAuth2ClientDescriptionId)(
      implicit io: IOContext): Future[OAuth2ClientDescription] = {
    Future {
      val record = OAuth2ClientDescriptionDao.find(id.value)
      record.map(OAuth2ClientDescriptionRecord.toOAuth2ClientDescription).getOrElse {
        // An unknown id fails the returned Future with NoSuchElementException. The message embeds
        // the id's string form.
        throw new NoSuchElementException(s"No such OAuth2ClientDescription. (id:$id)")
      }
    }(contexts.dbOperations)
  }

  override def allDescriptionsOfClientId(
      clientId: String)(implicit io: IOContext): Future[List[OAuth2ClientDescription]] = {
    Future {
      val records = OAuth2ClientDescriptionDao.findByClientId(clientId)
      // No matching rows gives an empty List, not a failure.
      records.map(OAuth2ClientDescriptionRecord.toOAuth2ClientDescription)
    }(contexts.dbOperations)
  }

  override def add(description: OAuth2ClientDescription)(
      implicit io: IOContext): Future[OAuth2ClientDescription] = {
    Future {
      // The result is rebuilt from the record returned by create, so it reflects what the DAO
      // stored rather than echoing the input.
      OAuth2ClientDescriptionRecord.toOAuth2ClientDescription(
        OAuth2ClientDescriptionDao.create(description.id.value,
                                          description.clientId,
                                          description.lang,
                                          description.name,
                                          description.description,
                                          description.siteUri,
                                          description.created,
                                          description.updated))
    }(contexts.dbOperations)
  }

  override def remove(description: OAuth2ClientDescription)(implicit io: IOContext): Future[Unit] = {
    Future {
      // Only description.id is used. The other fields play no part in selecting the row.
      OAuth2ClientDescriptionDao.destroy(description.id.value)
    }(contexts.dbOperations)
  }

}
