/*
 * Declares the asynchronous store of API keys: listed per user, read by key either as a plain
 * value or as an Option, added, and removed.
 */
package backlog.domain.model.space

import scala.concurrent.Future

import backlog.support.IOContext

trait ApiKeyRepository {
  def allApiKeysOfUser(userId: UserId)(implicit io: IOContext): Future[List[ApiKey]]
  def apiKeyOfId(apiKeyId: ApiKeyId)(implicit io: IOContext): Future[ApiKey]
  def optApiKeyOfId(apiKeyId: ApiKeyId)(implicit io: IOContext): Future[Option[ApiKey]]
  def add(apiKey: ApiKey)(implicit io: IOContext): Future[ApiKey]
  def remove(apiKeyId: ApiKeyId)(implicit io: IOContext): Future[Unit]
}
