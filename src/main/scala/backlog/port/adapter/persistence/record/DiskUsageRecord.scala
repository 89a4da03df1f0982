/*
 * Converts rows of the disk_usage table to the DiskUsage domain object and back. A query reads a
 * row into a flat DiskUsageRecord through its result alias, and toDiskUsage or toRecord then swaps
 * the plain ints for the domain ids.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.{DiskUsage, DiskUsageType}
import scalikejdbc._
import scalikejdbc.jsr310._

case class DiskUsageRecord(projectId: Int, typeId: Int, amount: Long, updated: ZonedDateTime)

object DiskUsageRecord extends SQLSyntaxSupport[DiskUsageRecord] {
  override val tableName                           = "disk_usage"
  override val columns: Seq[String]                = Seq("PROJECT_ID", "TYPE", "AMOUNT", "UPDATED")
  /**
   * The typeId field is mapped to the TYPE column here, so field("typeId") finds it.
   */
  override val nameConverters: Map[String, String] = Map("typeId" -> "type")

  /**
   * Passes on to the ResultName overload, so both forms read columns the same way.
   */
  def apply(dud: SyntaxProvider[DiskUsageRecord])(rs: WrappedResultSet): DiskUsageRecord =
    apply(dud.resultName)(rs)
  def apply(dud: ResultName[DiskUsageRecord])(rs: WrappedResultSet): DiskUsageRecord =
    new DiskUsageRecord(
      rs.get(dud.field("projectId")),
      rs.get(dud.field("typeId")),
      rs.get(dud.field("amount")),
      rs.get(dud.field("updated"))
    )

  def toDiskUsage(record: DiskUsageRecord): DiskUsage =
    new DiskUsage(ProjectId(record.projectId),
                  DiskUsageType(record.typeId),
                  record.amount,
                  record.updated)

  def toRecord(record: DiskUsage): DiskUsageRecord =
    // Inverse of toDiskUsage: unwraps ProjectId through value and DiskUsageType through id.
    new DiskUsageRecord(record.projectId.value, record.typeId.id, record.amount, record.updated)
}
