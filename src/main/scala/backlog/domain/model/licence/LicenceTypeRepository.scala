/*
 * Persistence contract for licence types: look one up by id, or list every type.
 */
package backlog.domain.model.licence

import scala.concurrent.Future

import backlog.support.IOContext

trait LicenceTypeRepository {
  def licenceTypeOfId(licenceTypeId: LicenceTypeId)(implicit io: IOContext): Future[LicenceType]
  def allLicenceType()(implicit io: IOContext): Future[List[LicenceType]]
}
