/*
 * Reads a space's remote addresses by running RemoteAddressDao.findBySpaceId inside a Future on
 * contexts.dbOperations and converting each record with RemoteAddressRecord.toRemoteAddress,
 * keeping the order the DAO returns.
 */
package backlog
package port.adapter.persistence

import javax.inject.Inject

import scala.concurrent.Future
import backlog.domain.model.space.{ RemoteAddress, RemoteAddressRepository, SpaceId }
import backlog.port.adapter.persistence.mysql.RemoteAddressDao
import backlog.port.adapter.persistence.record.RemoteAddressRecord
import backlog.support.{ Contexts, IOContext }

class RemoteAddressRepositoryOnDB @Inject()(contexts: Contexts) extends RemoteAddressRepository {

  override def findBySpaceId(spaceId: SpaceId)(implicit io: IOContext): Future[List[RemoteAddress]] =
    Future {
      RemoteAddressDao.findBySpaceId(spaceId.value) map { RemoteAddressRecord.toRemoteAddress(_) }
    }(contexts.dbOperations)
}
