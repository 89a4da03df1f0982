/*
 * Persistence contract for workflow steps: all steps of a work item, its current step, and adding
 * or updating one.
 */
package backlog.domain.model.issue.workflow

import backlog.support.IOContext

import scala.concurrent.Future

trait StepRepository {
  def allStepsOfWorkItem(workItemId: WorkItemId)(implicit io: IOContext): Future[List[Step]]
  def currentStep(workItemId: WorkItemId)(implicit io: IOContext): Future[Step]
  def add(step: Step)(implicit io: IOContext): Future[Step]
  def update(step: Step)(implicit io: IOContext): Future[Step]
}
