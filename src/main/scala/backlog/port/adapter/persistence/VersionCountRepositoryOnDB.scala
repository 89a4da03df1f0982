/*
 * Loads a project's version counts by running the DAO query with the raw project id inside a
 * Future on the dbOperations context. Each returned record is then converted to a domain
 * VersionCount.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject
import scala.concurrent.Future

import backlog.domain.model.project.{ProjectId, VersionCount, VersionCountRepository}
import backlog.port.adapter.persistence.mysql.VersionCountDao
import backlog.port.adapter.persistence.record.VersionCountRecord
import backlog.support.{Contexts, IOContext}

class VersionCountRepositoryOnDB @Inject()(contexts: Contexts) extends VersionCountRepository {

  override def allVersionCountsOfProject(projectId: ProjectId)(implicit
      io: IOContext
  ): Future[List[VersionCount]] =
    Future {
      // If the project has no rows, this yields an empty list, not a failed Future.
      VersionCountDao
        .findByProjectId(projectId.value)
        .map(VersionCountRecord.toVersionCount)

    }(contexts.dbOperations)
}
