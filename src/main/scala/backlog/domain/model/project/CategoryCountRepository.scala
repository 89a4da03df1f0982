/*
 * Declares an asynchronous read of a project's categories, each with its per-status issue counts.
 */
package backlog.domain.model.project

import scala.concurrent.Future

import backlog.support.IOContext

trait CategoryCountRepository {
  def allCategoryCountsOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[CategoryCount]]
}
