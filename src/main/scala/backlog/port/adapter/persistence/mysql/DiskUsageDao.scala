/*
 * Reads and writes disk usage rows, each keyed by project and type, and totals them per space.
 * Every method opens its own session through withDBSession with the given IOContext. The summing
 * queries use raw SQL, and the rest use the query DSL. The save and clear methods only issue
 * UPDATEs, so a row must first exist through create before they change anything.
 */
package backlog.port.adapter.persistence.mysql

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.DiskUsageRecord
import backlog.support.IOContext
import scalikejdbc._

import java.sql.Timestamp
import java.time.ZonedDateTime

object DiskUsageDao extends DaoOnJDBC {
  /**
   * The alias du qualifies the select queries, while column supplies unqualified names for insert
   * and update.
   */
  val du: QuerySQLSyntaxProvider[SQLSyntaxSupport[DiskUsageRecord], DiskUsageRecord] =
    DiskUsageRecord.syntax("du")
  val column: ColumnName[DiskUsageRecord] = DiskUsageRecord.column

  /**
   * Sums amount over every project whose space_id matches, e.g. rows of 100 and 250 give 350. With
   * no rows, SUM is NULL and the CASE turns it into 0, so the single aggregate row always holds a
   * number for get.
   */
  def spaceUsage(spaceId: Int)(implicit io: IOContext): Long =
    withDBSession(io) { implicit session =>
      sql"""
         SELECT
           CASE
             WHEN sum(amount) IS NOT NULL THEN sum(amount)
             ELSE 0
           END AS amount
         FROM
           disk_usage
         WHERE
           project_id IN ( SELECT id FROM project WHERE space_id = ${spaceId} )
          """.map(_.long(1)).single.apply().get
    }

  /**
   * Works like spaceUsage but counts only rows of the given type.
   */
  def spaceUsageOf(spaceId: Int, typeId: Int)(implicit io: IOContext): Long =
    withDBSession(io) { implicit session =>
      sql"""
         SELECT
           CASE
             WHEN sum(amount) IS NOT NULL THEN sum(amount)
             ELSE 0
           END AS amount
         FROM
           disk_usage
         WHERE
           type = ${typeId} and
           project_id IN ( SELECT id FROM project WHERE space_id = ${spaceId} )
          """.map(_.long(1)).single.apply().get
    }

  /**
   * Uses single, so at most one row may exist per project and type, or the library throws.
   */
  def find(projectId: Int, typeId: Int)(implicit io: IOContext): Option[DiskUsageRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(DiskUsageRecord as du)
        .where
        .eq(du.projectId, projectId).and
        .eq(du.typeId, typeId)
    }.map(DiskUsageRecord(du.resultName)).single.apply()
  }

  def findByProjectId(projectId: Int)(implicit io: IOContext): List[DiskUsageRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(DiskUsageRecord as du)
        .where
        .eq(du.projectId, projectId)
    }.map(DiskUsageRecord(du.resultName)).list.apply()
  }

  def findByProjectIds(projectIds: Seq[Int])(implicit io: IOContext): List[DiskUsageRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(DiskUsageRecord as du)
        .where
        .in(du.projectId, projectIds)
    }.map(DiskUsageRecord(du.resultName)).list.apply()
  }

  def create
    (projectId: Int,
     typeId: Int,
     amount: Long,
     updated: ZonedDateTime)
    (implicit io: IOContext): DiskUsageRecord = withDBSession(io) { implicit session =>
    withSQL {
      insert.into(DiskUsageRecord).columns(
        column.projectId,
        column.typeId,
        column.amount,
        column.updated
      ).values(
        projectId,
        typeId,
        amount,
        updated
      )
    }.update().apply()

    // Builds the result from the arguments rather than reading the row back.
    DiskUsageRecord(
      projectId = projectId,
      typeId = typeId,
      amount = amount,
      updated = updated)
  }

  /**
   * Rows are matched on projectId and typeId, so those two columns are rewritten with their own
   * values. The record is returned unchanged even when no row matched.
   */
  def save(diskUsageRecord: DiskUsageRecord)(implicit io: IOContext): DiskUsageRecord = withDBSession(io) { implicit session =>
    withSQL {
      update(DiskUsageRecord as du).set(
        column.projectId -> diskUsageRecord.projectId,
        column.typeId -> diskUsageRecord.typeId,
        column.amount -> diskUsageRecord.amount,
        // binds the timestamp from the instant of the zoned date time
        column.updated.->(diskUsageRecord.updated)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
          ps.setTimestamp(idx, Timestamp.from(v.toInstant))
        })
      ).where.eq(column.projectId, diskUsageRecord.projectId)
        .and.eq(column.typeId, diskUsageRecord.typeId)
    }.update().apply()

    diskUsageRecord
  }

  /**
   * Zeroes amount but keeps the row and its updated value.
   */
  def clearByProjectIdAndType(projectId: Int, typeId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    withSQL {
      update(DiskUsageRecord as du).set(
        column.amount -> 0
      ).where.eq(column.projectId, projectId)
        .and.eq(column.typeId, typeId)
    }.update().apply()
  }
}
