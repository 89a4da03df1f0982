/*
 * Declares the asynchronous store of the notice of a space, keyed by space id. It is read either
 * as a plain value or as an Option, and added or updated.
 */
package backlog.domain.model.space

import scala.concurrent.Future

import backlog.support.IOContext

trait SpaceNotificationRepository {
  def spaceNotificationOfSpaceId(spaceId: SpaceId)(implicit io: IOContext): Future[SpaceNotification]
  def optSpaceNotificationOfSpaceId(spaceId: SpaceId)(implicit io: IOContext): Future[Option[SpaceNotification]]
  def add(spaceNotification: SpaceNotification)(implicit io: IOContext): Future[SpaceNotification]
  def update(spaceNotification: SpaceNotification)(implicit io: IOContext): Future[SpaceNotification]
}
