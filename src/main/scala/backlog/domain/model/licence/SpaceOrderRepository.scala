/*
 * Persistence contract for space orders: look one up or remove it by key string, plus a bulk
 * removeByAuthLimit.
 */
package backlog.domain.model.licence

import scala.concurrent.Future

import backlog.support.IOContext

trait SpaceOrderRepository {
  def optSpaceOrderOfSpaceKey(key: String)(implicit io: IOContext): Future[Option[SpaceOrder]]
  def remove(key: String)(implicit io: IOContext): Future[Unit]
  def removeByAuthLimit()(implicit io: IOContext): Future[Unit]
}
