/*
 * Persistence contract for work items: load one by its id, or store a new one.
 */
package backlog.domain.model.issue.workflow

import backlog.support.IOContext

import scala.concurrent.Future

trait WorkItemRepository {
  def workItemOfWorkItemId(id: WorkItemId)(implicit io: IOContext): Future[WorkItem]
  def add(workItem: WorkItem)(implicit io: IOContext): Future[WorkItem]
}
