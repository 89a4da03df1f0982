/*
 * Declares an asynchronous read of a project's versions, each with its per-status issue counts.
 */
package backlog.domain.model.project

import scala.concurrent.Future

import backlog.support.IOContext

trait VersionCountRepository {
  def allVersionCountsOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[VersionCount]]
}
