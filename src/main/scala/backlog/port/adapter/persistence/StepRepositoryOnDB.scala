/*
 * Persists workflow steps through StepDao, converting between domain Step values and records with
 * the StepRecord conversions. Each method wraps its blocking DAO call in a Future run with the
 * imported dbOperations context, so DAO exceptions surface as failed futures.
 */
package backlog.port.adapter.persistence

import scala.concurrent.Future

import javax.inject.Inject

import backlog.support.{ Contexts, IOContext }
import backlog.domain.model.issue.workflow.{ Step, StepRepository, WorkItemId }
import backlog.port.adapter.persistence.mysql.StepDao
import backlog.port.adapter.persistence.record.StepRecord._

class StepRepositoryOnDB @Inject() (contexts: Contexts) extends StepRepository {
  import contexts.dbOperations

  override def allStepsOfWorkItem(workItemId: WorkItemId)(implicit io: IOContext): Future[List[Step]] = {
    Future {
      StepDao.findByWorkItemId(workItemId.value).map(toStep _)
    }
  }

  override def currentStep(workItemId: WorkItemId)(implicit io: IOContext): Future[Step] = {
    Future {
      // A missing current step fails the returned Future with NoSuchElementException instead of
      // yielding an empty value.
      StepDao.findCurrentStep(workItemId.value).map(toStep _).getOrElse {
        throw new NoSuchElementException(s"No currentStep.(workItemId:$workItemId)")
      }
    }
  }

  override def add(step: Step)(implicit io: IOContext): Future[Step] = {
    Future {
      // Returns the step rebuilt from the created record, not the argument.
      toStep(
        StepDao.create(step.next, step.previous, step.workItemId.map(_.value), step.stepId,
          step.owner, step.startDate, step.endDate, step.updated)
      )
    }
  }

  override def update(step: Step)(implicit io: IOContext): Future[Step] = {
    Future {
      StepDao.save(toRecord(step))
      step
    }
  }
}
