/*
 * Declares the asynchronous store of project categories. Categories are read by id, by several
 * ids, by project or by issue, and the store adds, updates and removes them. Each call takes an
 * implicit IOContext.
 */
package backlog.domain.model.project

import scala.concurrent.Future

import backlog.domain.model.issue.IssueId
import backlog.support.IOContext

trait CategoryRepository {
  def categoryOfId(projectId: ProjectId, categoryId: CategoryId)(implicit io: IOContext): Future[Category]
  def allCategoriesOfId(projectId: ProjectId, ids: Seq[CategoryId])(implicit io: IOContext): Future[List[Category]]
  def allCategoriesOfProjectId(projectId: ProjectId)(implicit io: IOContext): Future[List[Category]]
  def allCategoriesOfIssueId(issueId: IssueId)(implicit io: IOContext): Future[List[Category]]
  def add(category: Category)(implicit io: IOContext): Future[Category]
  def update(category: Category)(implicit io: IOContext): Future[Category]
  /**
   * Removes a category by its id alone, while the single read by id also takes the project id.
   */
  def remove(categoryId: CategoryId)(implicit io: IOContext): Future[Unit]
}
