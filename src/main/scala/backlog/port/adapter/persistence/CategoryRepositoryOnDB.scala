/*
 * Stores project categories as component rows, turning each row into a Category with
 * ComponentRecord.toCategory. Every method runs its blocking ComponentDao call inside a Future on
 * the contexts.dbOperations executor, so callers get results asynchronously.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.{Category, CategoryId, CategoryRepository, ProjectId}
import backlog.port.adapter.persistence.mysql.ComponentDao
import backlog.port.adapter.persistence.record.ComponentRecord
import backlog.support.{Contexts, IOContext}

import scala.concurrent.Future

class CategoryRepositoryOnDB @Inject()(contexts: Contexts) extends CategoryRepository {

  override def categoryOfId(projectId: ProjectId, categoryId: CategoryId)
                           (implicit io: IOContext): Future[Category] = Future {
    // A lookup that finds no row for this project and category id fails the Future with
    // NoSuchElementException, whose message carries the id.
    ComponentDao.find(projectId.value, categoryId.value)
      .map(ComponentRecord.toCategory)
      .getOrElse(throw new NoSuchElementException(s"No such category. (categoryId:${categoryId})"))
  }(contexts.dbOperations)

  override def allCategoriesOfId(projectId: ProjectId, ids: Seq[CategoryId])
                                (implicit io: IOContext): Future[List[Category]] = Future {
    // Ids are unwrapped to raw values for one batched DAO query scoped to the project.
    ComponentDao.findByIds(projectId.value, ids.map(_.value))
      .map(ComponentRecord.toCategory)
  }(contexts.dbOperations)

  override def allCategoriesOfProjectId(projectId: ProjectId)
                                       (implicit io: IOContext): Future[List[Category]] = Future {
    ComponentDao.findByProjectId(projectId.value)
      .map(ComponentRecord.toCategory)
  }(contexts.dbOperations)

  override def allCategoriesOfIssueId(issueId: IssueId)(implicit io: IOContext): Future[List[Category]] = Future {
    ComponentDao.findByIssueId(issueId.value)
      .map(ComponentRecord.toCategory)
  }(contexts.dbOperations)

  override def add(category: Category)(implicit io: IOContext): Future[Category] = Future {
    // The result is rebuilt from the record that create returns, not from the argument.
    ComponentRecord.toCategory(ComponentDao.create(category.name
      , category.projectId.value
      , category.displayOrder
      , category.createdUserId.map(_.value)
      , category.created
      , category.updatedUserId.map(_.value)
      , category.updated
    ))
  }(contexts.dbOperations)

  override def update(category: Category)(implicit io: IOContext): Future[Category] = Future {
    // The result of save is discarded.
    ComponentDao.save(ComponentRecord.toRecord(category))
    // The argument is returned unchanged, without rereading the row.
    category
  }(contexts.dbOperations)

  override def remove(categoryId: CategoryId)(implicit io: IOContext): Future[Unit] = Future {
    // Deletes by category id alone, with no project check.
    ComponentDao.destroy(categoryId.value)
  }(contexts.dbOperations)
}
