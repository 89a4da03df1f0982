/*
 * Looks up service types in the database, either by target string or by id. Each query runs in a
 * Future on the dbOperations executor, and the record is converted with
 * ServiceTypeRecord.toServiceType.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.support.{Contexts, IOContext}

import backlog.domain.model.space._
import backlog.port.adapter.persistence.mysql._
import backlog.port.adapter.persistence.record._

import scala.concurrent.Future

class ServiceTypeRepositoryOnDB @Inject() (contexts: Contexts) extends ServiceTypeRepository {

  override def optServiceTypeOfTarget(target: String)(implicit io: IOContext): Future[Option[ServiceType]] = Future {
    ServiceTypeDao.findByTarget(target).map(ServiceTypeRecord.toServiceType)
  }(contexts.dbOperations)

  /**
   * The id is unwrapped to its raw value for the DAO, and a missing row yields None.
   */
  override def findById(serviceTypeId: ServiceTypeId)(implicit io: IOContext): Future[Option[ServiceType]] = Future {
    ServiceTypeDao.findById(serviceTypeId.value).map(ServiceTypeRecord.toServiceType)
  }(contexts.dbOperations)
}
