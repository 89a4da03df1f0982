/*
 * Persistence contract for licences: find one by licence id or by space id, and store it with add
 * or update.
 */
package backlog.domain.model.licence

import scala.concurrent.Future

import backlog.domain.model.space.SpaceId
import backlog.support.IOContext

trait LicenceRepository {
  def find(id: LicenceId)(implicit io: IOContext): Future[Licence]
  def findBySpaceId(spaceId: SpaceId)(implicit io: IOContext): Future[Licence]
  def add(licence: Licence)(implicit io: IOContext): Future[Licence]
  def update(licence: Licence)(implicit io: IOContext): Future[Licence]
}
