/*
 * Saves and deletes issue milestone summaries through IssueFixedVersionSummaryDao, turning domain
 * ids, options and the status into raw values. Each method wraps its DAO call in a Future run on
 * contexts.dbOperations, so the database work runs on that execution context rather than the
 * caller's.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import scala.concurrent._

import backlog.domain.model.issue.{ IssueMilestoneSummary, IssueMilestoneSummaryId, IssueMilestoneSummaryRepository }
import backlog.domain.model.project.{ ProjectId, Status, VersionId }
import backlog.port.adapter.persistence.mysql.IssueFixedVersionSummaryDao
import backlog.support.{ Contexts, IOContext }

class IssueMilestoneSummaryRepositoryOnDB @Inject() (contexts: Contexts) extends IssueMilestoneSummaryRepository {
  override def add(issueMilestoneSummary: IssueMilestoneSummary)(implicit io: IOContext): Future[IssueMilestoneSummary] = Future {
    val r = IssueFixedVersionSummaryDao.create(
      issueMilestoneSummary.projectId.value,
      issueMilestoneSummary.versionId.map(_.value),
      issueMilestoneSummary.status.id,
      issueMilestoneSummary.createdUserId.map(_.value),
      issueMilestoneSummary.created,
      issueMilestoneSummary.updatedUserId.map(_.value),
      issueMilestoneSummary.updated
    )
    // Only the id comes from the created row; every other field is returned as passed in, so
    // callers must use this result to learn the new id.
    issueMilestoneSummary.copy(id = IssueMilestoneSummaryId(r.id))
  }(contexts.dbOperations)

  override def removeFirst(projectId: ProjectId, versionId: Option[VersionId], status: Status)(implicit io: IOContext): Future[Unit] = Future {
    // The row to delete is matched by project, optional version and status id, the same three
    // values add stores.
    IssueFixedVersionSummaryDao.destroyFirst(projectId.value, versionId.map(_.value), status.id)
  }(contexts.dbOperations)
}
