/*
 * Writes and deletes issue category summary rows through IssueComponentSummaryDao, wrapping each
 * DAO call in a Future on contexts.dbOperations. add unwraps the summary's typed ids and status
 * into raw values for the DAO and returns the summary carrying the database-assigned id.
 */
package backlog
package port.adapter.persistence

import javax.inject.Inject
import domain.model.issue.{ IssueCategorySummary, IssueCategorySummaryId, IssueCategorySummaryRepository }
import domain.model.project.{ CategoryId, ProjectId, Status }
import support.{ Contexts, IOContext }

import scala.concurrent.Future
import port.adapter.persistence.mysql.IssueComponentSummaryDao

class IssueCategorySummaryRepositoryOnDB @Inject() (contexts: Contexts) extends IssueCategorySummaryRepository {

  override def add(issueCategorySummary: IssueCategorySummary)(implicit io: IOContext): Future[IssueCategorySummary] = Future {
    val result = IssueComponentSummaryDao.create(
      issueCategorySummary.projectId.value,
      issueCategorySummary.categoryId.map(_.value),
      issueCategorySummary.status.id,
      issueCategorySummary.createdUserId.map(_.value),
      issueCategorySummary.created,
      issueCategorySummary.updatedUserId.map(_.value),
      issueCategorySummary.updated
    )
    // The incoming id is replaced by the id of the created row, so callers must use the returned
    // summary rather than the one they passed in.
    issueCategorySummary.copy(id = IssueCategorySummaryId(result.id))
  }(contexts.dbOperations)

  /**
   * A missing categoryId is passed to the DAO as None rather than being dropped, and the DAO
   * decides which single row counts as first.
   */
  override def removeFirst(projectId: ProjectId, categoryId: Option[CategoryId], status: Status)(implicit io: IOContext): Future[Unit] = Future {
    IssueComponentSummaryDao.destroyFirst(projectId.value, categoryId.map(_.value), status.id)
  }(contexts.dbOperations)
}
