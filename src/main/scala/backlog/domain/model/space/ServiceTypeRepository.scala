/*
 * Reads a service type asynchronously, by its target text or by id, each time as an Option.
 */
package backlog.domain.model.space

import scala.concurrent.Future

import backlog.support.IOContext

trait ServiceTypeRepository {
  def optServiceTypeOfTarget(target: String)(implicit io: IOContext): Future[Option[ServiceType]]
  def findById(serviceTypeId: ServiceTypeId)(implicit io: IOContext): Future[Option[ServiceType]]
}
