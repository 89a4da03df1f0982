/*
 * Persists star notifications: add runs StarNotifyDao.create in a Future on the dbOperations
 * execution context and converts the stored record back into a StarNotify.
 */
package backlog
package port.adapter.persistence

import javax.inject.Inject
import backlog.support.Contexts
import backlog.support.IOContext
import scala.concurrent.Future
import backlog.port.adapter.persistence.record.StarNotifyRecord
import backlog.port.adapter.persistence.mysql.StarNotifyDao
import domain.model.star._

class StarNotifyRepositoryOnDB @Inject() (contexts: Contexts) extends StarNotifyRepository {
  import contexts.dbOperations

  override def add(starNotify: StarNotify)(implicit io: IOContext): Future[StarNotify] = {
    Future {
      // Optional id wrappers are unwrapped to raw values, and the returned StarNotify comes from
      // the created record, not from the argument.
      StarNotifyRecord.toStarNotify(StarNotifyDao.create(
        starId = starNotify.starId.map { _.value },
        createdUserId = starNotify.createdUserId.map { _.value },
        created = starNotify.created,
        updatedUserId = starNotify.updatedUserId.map { _.value },
        updated = starNotify.updated))
    }
  }
}
