/*
 * Declares storage of per-category issue counts: add records one IssueCategorySummary, and
 * removeFirst takes its project, optional category and status.
 */
package backlog.domain.model.issue

import backlog.domain.model.project.{CategoryId, ProjectId, Status}
import backlog.support.IOContext

import scala.concurrent.Future

trait IssueCategorySummaryRepository {
  def add(issueCategorySummary: IssueCategorySummary)(implicit io: IOContext): Future[IssueCategorySummary]
  def removeFirst(projectId: ProjectId, categoryId: Option[CategoryId], status: Status)(implicit io: IOContext): Future[Unit]
}
