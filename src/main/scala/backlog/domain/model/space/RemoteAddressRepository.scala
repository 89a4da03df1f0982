/*
 * Lists, asynchronously, the remote addresses registered for one space.
 */
package backlog.domain.model.space

import scala.concurrent.Future

import backlog.support.IOContext

trait RemoteAddressRepository {
  def findBySpaceId(spaceId: SpaceId)(implicit io: IOContext): Future[List[RemoteAddress]]
}
