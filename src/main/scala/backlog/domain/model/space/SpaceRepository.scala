/*
 * Declares the asynchronous store of spaces: read by id or by space key, and added, updated or
 * removed, each answering with a Space.
 */
package backlog.domain.model.space

import scala.concurrent.Future

import backlog.support.IOContext

trait SpaceRepository {
  def spaceOfId(spaceId: SpaceId)(implicit io: IOContext): Future[Space]
  def spaceOfKey(spaceKey: String)(implicit io: IOContext): Future[Space]
  def update(space: Space)(implicit io: IOContext): Future[Space]
  def remove(space: Space)(implicit io: IOContext): Future[Space]
  def add(space: Space)(implicit io: IOContext): Future[Space]
}
