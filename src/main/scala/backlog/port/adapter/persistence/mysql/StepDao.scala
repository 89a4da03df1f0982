/*
 * Reads and writes step rows belonging to work items through scalikejdbc. Each call runs inside a
 * session that withDBSession obtains from the implicit IOContext. Queries filter on the alias s
 * and map rows through s.resultName, while inserts and updates name columns through column. create
 * builds the returned record from the generated key rather than reading the row back.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.StepRecord
import backlog.support.IOContext
import scalikejdbc._

object StepDao extends DaoOnJDBC {
  /**
   * Queries map rows with s.resultName, so the select and the mapping must both use this same
   * alias.
   */
  val s = StepRecord.syntax("s")
  val column = StepRecord.column

  def find(id: Int)(implicit io: IOContext): Option[StepRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(StepRecord as s).where.eq(s.field("id"), id)
    }.map(rs => StepRecord(s.resultName)(rs)).single.apply
  }

  /**
   * Rows come back oldest-updated first; steps sharing an updated value have no defined order
   * among themselves.
   */
  def findByWorkItemId(workItemId: Int)(implicit io: IOContext): List[StepRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(StepRecord as s)
        .where
          .eq(s.field("workItemId"), workItemId)
        .orderBy(s.field("updated").asc)
    }.map(rs => StepRecord(s.resultName)(rs)).list.apply
  }

  /**
   * The current step is the one whose endDate is null. Because single throws when more than one
   * row matches, this relies on each work item having at most one open step; no open step gives
   * None.
   */
  def findCurrentStep(workItemId: Int)(implicit io: IOContext): Option[StepRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(StepRecord as s)
        .where
          .eq(s.field("workItemId"), workItemId)
          .and.isNull(s.field("endDate"))
    }.map(rs => StepRecord(s.resultName)(rs)).single.apply
  }

  def create(
              next: Option[Int] = None,
              previous: Option[Int] = None,
              workItemId: Option[Int] = None,
              stepId: Option[Int] = None,
              owner: Option[String] = None,
              startDate: Option[ZonedDateTime] = None,
              endDate: Option[ZonedDateTime] = None,
              updated: ZonedDateTime)(implicit io: IOContext): StepRecord = withDBSession(io) { implicit session =>
    // Every parameter except updated defaults to None, which is stored as SQL NULL.
    val generatedKey = withSQL {
      insert.into(StepRecord).columns(
          column.field("next")
        , column.field("previous")
        , column.field("workItemId")
        , column.field("stepId")
        , column.field("owner")
        , column.field("startDate")
        , column.field("endDate")
        , column.field("updated")
      ).values(
        next,
        previous,
        workItemId,
        stepId,
        owner,
        startDate,
        endDate,
        updated
      )
    }.updateAndReturnGeneratedKey.apply

    StepRecord(
      id = generatedKey.toInt,
      next = next,
      previous = previous,
      workItemId = workItemId,
      stepId = stepId,
      owner = owner,
      startDate = startDate,
      endDate = endDate,
      updated = updated)
  }

  /**
   * Overwrites every stored column of the row with the same id. The input record is returned
   * unchanged, and an id with no row updates zero rows without raising an error.
   */
  def save(record: StepRecord)(implicit io: IOContext): StepRecord = withDBSession(io) { implicit session =>
    withSQL {
      update(StepRecord as s).set(
          column.field("next") -> record.next
        , column.field("previous") -> record.previous
        , column.field("workItemId") -> record.workItemId
        , column.field("stepId") -> record.stepId
        , column.field("owner") -> record.owner
        , column.field("startDate") -> record.startDate
        , column.field("endDate") -> record.endDate
        , column.field("updated") -> record.updated
      ).where.eq(column.field("id"), record.id)
    }.update.apply

    record
  }

  /**
   * Only the id of entity is used, and deleting a missing id is not an error.
   */
  def destroy(entity: StepRecord)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    withSQL {
      delete.from(StepRecord).where.eq(column.field("id"), entity.id)
    }.update.apply
  }
}
