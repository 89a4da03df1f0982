/*
 * Reads licence types for the domain layer, running LicenceTypeDao queries inside Futures on the
 * dbOperations execution context and converting each row with LicenceTypeRecord.toLicenceType.
 */
package backlog.port.adapter.persistence

import backlog.domain.model.licence.{LicenceType, LicenceTypeId, LicenceTypeRepository}
import backlog.port.adapter.persistence.mysql.LicenceTypeDao
import backlog.port.adapter.persistence.record.LicenceTypeRecord
import backlog.support.{Contexts, IOContext}

import javax.inject.Inject
import scala.concurrent.Future

class LicenceTypeRepositoryOnDB @Inject()(contexts: Contexts) extends LicenceTypeRepository {

  /**
   * An unknown id fails the Future with a NoSuchElementException naming that id.
   */
  override def licenceTypeOfId(licenceTypeId: LicenceTypeId)(implicit io: IOContext): Future[LicenceType] = {
    Future {
      LicenceTypeDao
        .find(licenceTypeId.value)
        .map(LicenceTypeRecord.toLicenceType)
        .getOrElse(throw new NoSuchElementException(s"No such licenceType. (licenceTypeId:$licenceTypeId)"))
    }(contexts.dbOperations)
  }

  /**
   * When there are no rows this yields an empty list, not a failure.
   */
  override def allLicenceType()(implicit io: IOContext): Future[List[LicenceType]] = {
    Future {
      LicenceTypeDao.all().map(LicenceTypeRecord.toLicenceType)
    }(contexts.dbOperations)
  }

}
