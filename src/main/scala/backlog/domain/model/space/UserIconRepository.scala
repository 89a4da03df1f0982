/*
 * Declares the asynchronous store of user icon records, at most one per user, read as an Option,
 * added or updated.
 */
package backlog.domain.model.space

import scala.concurrent.Future

import backlog.support.IOContext

trait UserIconRepository {
  def optUserIconOfUser(userId: UserId)(implicit io: IOContext): Future[Option[UserIcon]]
  def add(userIcon: UserIcon)(implicit io: IOContext): Future[UserIcon]
  def update(userIcon: UserIcon)(implicit io: IOContext): Future[UserIcon]
}
