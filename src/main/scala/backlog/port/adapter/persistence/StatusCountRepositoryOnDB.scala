/*
 * Reads per-project status counts by running StatusCountDao.findByProjectId in a Future on the
 * dbOperations execution context and mapping each record to a StatusCount.
 */
package backlog
package port.adapter.persistence

import javax.inject.Inject
import backlog.support.Contexts
import backlog.support.IOContext
import scala.concurrent.Future
import backlog.port.adapter.persistence.record.StatusCountRecord
import backlog.port.adapter.persistence.mysql.StatusCountDao
import domain.model.project.StatusCountRepository
import domain.model.project.StatusCount
import domain.model.project.ProjectId

class StatusCountRepositoryOnDB @Inject() (contexts: Contexts) extends StatusCountRepository {
  import contexts.dbOperations

  override def allStatusCountsOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[StatusCount]] = {
    Future {
      // A project with no matching rows yields a successful future holding an empty list, not a
      // failed future.
      StatusCountDao.findByProjectId(projectId.value).map {
        StatusCountRecord.toStatusCount
      }
    }
  }
}
