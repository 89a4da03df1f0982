/*
 * Loads and creates workflow work items through WorkItemDao. Each call runs in a Future on
 * contexts.dbOperations, and records are converted with WorkItemRecord.toWorkItem.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.issue.workflow.{WorkItem, WorkItemId, WorkItemRepository}
import backlog.port.adapter.persistence.mysql.WorkItemDao
import backlog.port.adapter.persistence.record.WorkItemRecord
import backlog.support.{Contexts, IOContext}

import scala.concurrent.Future

class WorkItemRepositoryOnDB @Inject() (contexts: Contexts) extends WorkItemRepository {

  override def workItemOfWorkItemId(id: WorkItemId)(implicit io: IOContext): Future[WorkItem] =
    // An unknown id does not give an empty result; the Future fails with NoSuchElementException,
    // which callers must recover from.
    Future(
      WorkItemDao
        .findByWorkItemId(id.value)
        .map(WorkItemRecord.toWorkItem)
        .getOrElse(throw new NoSuchElementException(s"No such WorkItem.(id:$id)")))(
      contexts.dbOperations)

  /**
   * The workItemId is passed as the domain value rather than unwrapped, and the returned WorkItem
   * is rebuilt from the created record.
   */
  override def add(workItem: WorkItem)(implicit io: IOContext): Future[WorkItem] =
    Future(
      WorkItemRecord.toWorkItem(
        WorkItemDao.create(
          workItemId = workItem.workItemId,
          workflowName = workItem.workflowName,
          startDate = workItem.startDate,
          endDate = workItem.endDate,
          updated = workItem.updated
        )
      )
    )(contexts.dbOperations)

}
