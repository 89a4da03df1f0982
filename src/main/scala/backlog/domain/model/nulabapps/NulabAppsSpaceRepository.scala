/*
 * Declares the asynchronous store of the apps space a space is integrated with. It reads by space
 * id, and add and update return the stored record.
 */
package backlog.domain.model.nulabapps

import scala.concurrent.Future

import backlog.domain.model.space.SpaceId
import backlog.support.IOContext

trait NulabAppsSpaceRepository {
  def nulabAppsSpaceOfSpaceId(spaceId: SpaceId)(implicit io: IOContext): Future[NulabAppsSpace]
  def update(nulabAppsSpace: NulabAppsSpace)(implicit io: IOContext): Future[NulabAppsSpace]
  def add(nulabAppsSpace: NulabAppsSpace)(implicit io: IOContext): Future[NulabAppsSpace]
}
