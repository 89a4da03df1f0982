/*
 * Looks up and deletes space orders by key through SpaceOrderDao, and bulk-deletes orders older
 * than the default expiry window. Each DAO call runs inside a Future.
 */
package backlog.port.adapter.persistence

import java.time.temporal.ChronoUnit
import javax.inject.Inject

import backlog.domain.model.licence.{SpaceOrder, SpaceOrderRepository}
import backlog.domain.model.time.Now
import backlog.port.adapter.persistence.mysql.SpaceOrderDao
import backlog.port.adapter.persistence.record.SpaceOrderRecord
import backlog.support.Contexts
import backlog.support.IOContext
import scala.concurrent.Future

class SpaceOrderRepositoryOnDB @Inject()(contexts: Contexts) extends SpaceOrderRepository {

  import contexts.{dbOperations => dbOpsContext}

  /**
   * Returns None when no order has this key.
   */
  override def optSpaceOrderOfSpaceKey(key: String)(implicit io: IOContext): Future[Option[SpaceOrder]] = Future {
    SpaceOrderDao.find(key).map(SpaceOrderRecord.toSpaceOrder)
  }

  override def remove(key: String)(implicit io: IOContext): Future[Unit] = Future {
    SpaceOrderDao.remove(key)
  }

  override def removeByAuthLimit()(implicit io: IOContext): Future[Unit] = Future {
    // The cutoff is this many hours before now: with an expiry of 24 hours at 12:00, the limit is
    // 12:00 the previous day.
    val limitDate = Now.zonedDateTime.minus(SpaceOrder.defaultSpaceOrderExpireHours, ChronoUnit.HOURS)
    SpaceOrderDao.removeByAuthLimit(limitDate)
  }

}
