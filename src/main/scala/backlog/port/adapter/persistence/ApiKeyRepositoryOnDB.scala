/*
 * Stores and loads ApiKey domain objects through ApiKeyDao, running every DAO call inside a Future
 * on the contexts.dbOperations execution context. Domain ids are unwrapped to their raw values
 * before each DAO call, and loaded records are turned into ApiKeys by ApiKeyRecord.toApiKey.
 */
package backlog.port.adapter.persistence

import javax.inject._

import backlog.support.{ IOContext, Contexts }

import scala.concurrent.Future

import backlog.domain.model.space.ApiKey
import backlog.domain.model.space.ApiKeyId
import backlog.domain.model.space.ApiKeyRepository
import backlog.domain.model.space.UserId
import backlog.port.adapter.persistence.record.ApiKeyRecord
import backlog.port.adapter.persistence.mysql.ApiKeyDao

class ApiKeyRepositoryOnDB @Inject() (contexts: Contexts) extends ApiKeyRepository {
  override def allApiKeysOfUser(userId: UserId)(implicit io: IOContext): Future[List[ApiKey]] = Future {
    ApiKeyDao.findByUserId(userId.value).map(ApiKeyRecord.toApiKey)
  }(contexts.dbOperations)

  /**
   * A missing row fails the returned Future with NoSuchElementException; optApiKeyOfId gives None
   * in the same case.
   */
  override def apiKeyOfId(apiKeyId: ApiKeyId)(implicit io: IOContext): Future[ApiKey] = Future {
    ApiKeyDao.find(apiKeyId.value).map(ApiKeyRecord.toApiKey).getOrElse(
      throw new NoSuchElementException(s"No such ApiKey. (apiKeyId:${apiKeyId})")
    )
  }(contexts.dbOperations)

  override def optApiKeyOfId(apiKeyId: ApiKeyId)(implicit io: IOContext): Future[Option[ApiKey]] = Future {
    ApiKeyDao.find(apiKeyId.value).map(ApiKeyRecord.toApiKey)
  }(contexts.dbOperations)

  override def add(apiKey: ApiKey)(implicit io: IOContext): Future[ApiKey] = Future {
    // Optional creator and updater ids are unwrapped with map, so None is passed to the DAO as
    // None.
    ApiKeyDao.create(
      apiKey = apiKey.apiKey.value,
      userId = apiKey.userId.value,
      scope = apiKey.scope,
      memo = apiKey.memo,
      createdUserId = apiKey.createdUserId.map(_.value),
      created = apiKey.created,
      updatedUserId = apiKey.updatedUserId.map(_.value),
      updated = apiKey.updated
    )
    // Returns the argument as passed, not a value read back from the DAO.
    apiKey
  }(contexts.dbOperations)

  override def remove(apiKeyId: ApiKeyId)(implicit io: IOContext): Future[Unit] = Future {
    ApiKeyDao.destroy(apiKeyId.value)
  }(contexts.dbOperations)
}
