/*
 * Declares an asynchronous read of a project's issue counts as a list of StatusCount values
 * pairing a status with a count.
 */
package backlog.domain.model.project

import scala.concurrent.Future

import backlog.support.IOContext

trait StatusCountRepository {
  def allStatusCountsOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[StatusCount]]
}
