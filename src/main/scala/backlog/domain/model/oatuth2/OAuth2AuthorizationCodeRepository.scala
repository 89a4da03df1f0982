/*
 * Declares the asynchronous store of authorization codes: read one by its code, delete one by
 * code, or delete all of a user's codes.
 */
package backlog.domain.model.oatuth2

import backlog.domain.model.space.UserId
import backlog.support.IOContext

import scala.concurrent.Future

trait OAuth2AuthorizationCodeRepository {

  def authorizationCode(code: String)(implicit io: IOContext): Future[OAuth2AuthorizationCode]

  def remove(code: String)(implicit io: IOContext): Future[Unit]

  def removeByUserId(userId: UserId)(implicit io: IOContext): Future[Unit]
}
