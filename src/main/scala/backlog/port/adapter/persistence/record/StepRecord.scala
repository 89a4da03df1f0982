/*
 * Maps rows of the step table to StepRecord values with ScalikeJDBC and converts between those
 * records and the domain Step. A query reads each row through the apply readers into a StepRecord,
 * toStep lifts it into the domain type, and toRecord reverses that for writes by unwrapping the id
 * wrappers back to plain Int.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.issue.workflow._
import scalikejdbc._
import scalikejdbc.jsr310._

case class StepRecord(id: Int,
                      next: Option[Int] = None,
                      previous: Option[Int] = None,
                      workItemId: Option[Int] = None,
                      stepId: Option[Int] = None,
                      owner: Option[String] = None,
                      startDate: Option[ZonedDateTime] = None,
                      endDate: Option[ZonedDateTime] = None,
                      updated: ZonedDateTime)

object StepRecord extends SQLSyntaxSupport[StepRecord] {

  override val tableName = "step"

  /**
   * The creator, created and updater columns are listed here but have no field in StepRecord, so
   * the readers never load them.
   */
  override val columns = Seq("ID", "NEXT", "PREVIOUS", "WORK_ITEM_ID", "STEP_ID", "OWNER",
    "START_DATE", "END_DATE", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Delegates to the ResultName overload, so both readers resolve the same aliased column names.
   */
  def apply(s: SyntaxProvider[StepRecord])(rs: WrappedResultSet): StepRecord = apply(s.resultName)(rs)

  def apply(s: ResultName[StepRecord])(rs: WrappedResultSet): StepRecord = new StepRecord(
    id = rs.get(s.field("id")),
    next = rs.get(s.field("next")),
    previous = rs.get(s.field("previous")),
    workItemId = rs.get(s.field("workItemId")),
    stepId = rs.get(s.field("stepId")),
    owner = rs.get(s.field("owner")),
    startDate = rs.get(s.field("startDate")),
    endDate = rs.get(s.field("endDate")),
    updated = rs.get(s.field("updated"))
  )

  /**
   * The id is wrapped in StepId, and workItemId is wrapped only when present; the other fields are
   * passed by position, so their order must match Step's constructor.
   */
  def toStep(step: StepRecord): Step = new Step(StepId(step.id),
    step.next, step.previous, step.workItemId.map(WorkItemId(_)),
    step.stepId, step.owner, step.startDate, step.endDate, step.updated)

  def toRecord(step: Step): StepRecord =
    new StepRecord(step.id.value, step.next, step.previous, step.workItemId.map(_.value),
      step.stepId, step.owner, step.startDate, step.endDate, step.updated)
}
