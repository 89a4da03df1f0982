/*
 * Reads a project's category counts by running CategoryCountDao.findByProjectId in a Future on the
 * dbOperations context, then converts each record to a domain CategoryCount.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.project.{CategoryCount, CategoryCountRepository, ProjectId}
import backlog.port.adapter.persistence.mysql.CategoryCountDao
import backlog.port.adapter.persistence.record.CategoryCountRecord
import backlog.support.{Contexts, IOContext}

import scala.concurrent.Future

class CategoryCountRepositoryOnDB @Inject() (
  contexts: Contexts
) extends CategoryCountRepository {

  override def allCategoryCountsOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[CategoryCount]] = Future {
    // The mapping keeps the DAO's order, and no rows give an empty list.
    CategoryCountDao.findByProjectId(projectId.value).map(CategoryCountRecord.toCategoryCount)
  }(contexts.dbOperations)
}
