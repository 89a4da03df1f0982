/*
 * Declares the asynchronous store of auto-login records: read by id as an Option, added, and
 * removed either by its own id or by user id.
 */
package backlog.domain.model.space

import scala.concurrent.Future

import backlog.support.IOContext

trait AutologinUserRepository {
  def optAutoLoginUserOfId(id: AutoLoginUserId)(implicit ctx: IOContext): Future[Option[AutoLoginUser]]
  def add(autoLoginUser: AutoLoginUser)(implicit ctx: IOContext): Future[AutoLoginUser]
  def removeById(autoLoginUserId: AutoLoginUserId)(implicit ctx: IOContext): Future[Unit]
  def removeByUserId(userId: UserId)(implicit ctx: IOContext): Future[Unit]
}
