/*
 * Loads, adds and updates a user's own mail address, name and icon; each call takes an implicit
 * IOContext and returns a Future.
 */
package backlog.domain.model.space

import scala.concurrent.Future

import backlog.support.IOContext

trait UserOriginalDataRepository {
  def userOriginalDataOfUser(userId: UserId)(implicit io: IOContext): Future[UserOriginalData]
  def add(userOriginalData: UserOriginalData)(implicit io: IOContext): Future[UserOriginalData]
  def update(userOriginalData: UserOriginalData)(implicit io: IOContext): Future[UserOriginalData]
}
