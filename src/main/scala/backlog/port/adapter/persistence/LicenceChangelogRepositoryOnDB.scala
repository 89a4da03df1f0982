/*
 * Reads the latest licence changelog entry of a space from MySQL through LicenceChangelogDao and
 * converts it with LicenceChangelogRecord. Both lookups run in a Future on the dbOperations
 * context.
 */
package backlog
package port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.licence.{LicenceChangelog, LicenceChangelogRepository, LicenceTypeId}
import backlog.domain.model.space.SpaceId
import backlog.port.adapter.persistence.mysql.LicenceChangelogDao
import backlog.port.adapter.persistence.record.LicenceChangelogRecord
import backlog.support.{Contexts, IOContext}

import scala.concurrent.Future

class LicenceChangelogRepositoryOnDB @Inject()(contexts: Contexts) extends LicenceChangelogRepository {

  /**
   * スペースで最後に実行されたライセンス変更履歴を取得する(すべての変更対象含む)
   */
  override def optLastChangelog(spaceId: SpaceId)(implicit io: IOContext): Future[Option[LicenceChangelog]] =
    // Option.map keeps a missing row as None, so a space with no changelog gives None rather than
    // a failure.
    Future(
      LicenceChangelogDao.findLast(spaceId.value).map(LicenceChangelogRecord.toLicenceChangelog)
    )(contexts.dbOperations)

  /**
   * スペースで最後に実行されたライセンス変更履歴を取得する(指定したライセンス種別のみ)
   */
  override def optLastChangelogOfLicenceTypeIds(spaceId: SpaceId, licenceTypeIds: Seq[LicenceTypeId])(
      implicit io: IOContext
  ): Future[Option[LicenceChangelog]] =
    // Type ids are unwrapped to raw values before the query, and the result stays None when no row
    // matches.
    Future(
      LicenceChangelogDao
        .findLastByLicenceTypeIds(spaceId.value, licenceTypeIds.map(_.value))
        .map(LicenceChangelogRecord.toLicenceChangelog)
    )(contexts.dbOperations)
}
