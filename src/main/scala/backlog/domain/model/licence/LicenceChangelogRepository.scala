/*
 * Persistence contract for a space's licence change history: the latest entry overall, or the
 * latest among the given licence types.
 */
package backlog.domain.model.licence

import scala.concurrent.Future

import backlog.domain.model.space.SpaceId
import backlog.support.IOContext

trait LicenceChangelogRepository {
  def optLastChangelog(spaceId: SpaceId)(implicit io: IOContext): Future[Option[LicenceChangelog]]
  def optLastChangelogOfLicenceTypeIds(spaceId: SpaceId, licenceTypeIds: Seq[LicenceTypeId])(implicit io: IOContext): Future[Option[LicenceChangelog]]
}
