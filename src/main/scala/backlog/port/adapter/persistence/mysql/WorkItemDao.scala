/*
 * Reads, inserts and deletes work item rows through scalikejdbc, running each statement in a
 * session that withDBSession builds from the caller's implicit IOContext. Selects use the aliased
 * syntax wi, while insert and delete name plain columns.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.support.IOContext
import scalikejdbc._

object WorkItemDao extends DaoOnJDBC {

  import backlog.port.adapter.persistence.record.WorkItemRecord

  /**
   * The alias wi qualifies columns in where clauses and lets resultName map selected rows back to
   * records.
   */
  val wi     = WorkItemRecord.syntax("wi")
  val column = WorkItemRecord.column

  /**
   * single gives None when no row has this id and throws if several rows match.
   */
  def find(id: Int)(implicit io: IOContext): Option[WorkItemRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(WorkItemRecord as wi)
          .where
          .eq(wi.id, id)
      }.map(WorkItemRecord(wi.resultName)).single.apply
    }

  /**
   * workItemId is not the primary key, so duplicate rows here make single throw.
   */
  def findByWorkItemId(workItemId: Int)(implicit io: IOContext): Option[WorkItemRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(WorkItemRecord as wi)
          .where
          .eq(wi.workItemId, workItemId)
      }.map(WorkItemRecord(wi.resultName)).single.apply
    }

  def create(
      workItemId: Option[Int] = None,
      workflowName: Option[String] = None,
      startDate: Option[ZonedDateTime] = None,
      endDate: Option[ZonedDateTime] = None,
      updated: ZonedDateTime
  )(implicit io: IOContext): WorkItemRecord =
    withDBSession(io) { implicit session =>
      val generatedKey = withSQL {
        insert
          .into(WorkItemRecord)
          .columns(
            column.workItemId,
            column.workflowName,
            column.startDate,
            column.endDate,
            column.updated
          )
          .values(
            workItemId,
            workflowName,
            startDate,
            endDate,
            updated
          )
      }.updateAndReturnGeneratedKey.apply

      // Built from the arguments rather than re-read, narrowing the generated Long key to Int, so
      // 42L becomes id 42.
      new WorkItemRecord(
        id = generatedKey.toInt,
        workItemId = workItemId,
        workflowName = workflowName,
        startDate = startDate,
        endDate = endDate,
        updated = updated
      )
    }

  /**
   * Only entity.id is used; if no row has that id, nothing is deleted and no error is raised.
   */
  def destroy(entity: WorkItemRecord)(implicit io: IOContext): Unit =
    withDBSession(io) { implicit session =>
      withSQL {
        delete
          .from(WorkItemRecord)
          .where
          .eq(column.id, entity.id)
      }.update.apply
    }

}
