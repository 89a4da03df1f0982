/*
 * Reads, inserts, updates and deletes project setting rows through ScalikeJDBC, always keyed by
 * projectId. Each method runs its SQL inside withDBSession with the caller's implicit IOContext.
 * Absent boolean flags are written as false, yet create and save return the caller's values, so a
 * returned record may hold None where the row holds false.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.ProjectSettingRecord
import backlog.support.IOContext
import scalikejdbc._

object ProjectSettingDao extends DaoOnJDBC {

  /**
   * Alias used for select columns and result names in findByProjectId and as the update target in
   * save.
   */
  val ps = ProjectSettingRecord.syntax("ps")

  /**
   * Gives None when no row matches; single throws if more than one row has this projectId.
   */
  def findByProjectId(projectId: Int)(implicit io: IOContext): Option[ProjectSettingRecord] = {
    withDBSession(io) { implicit session =>
      withSQL {
        select.from(ProjectSettingRecord as ps)
          .where
          .eq(ps.field("projectId"), projectId)
      }.map(ProjectSettingRecord(ps.resultName)).single.apply()
    }
  }

  def create(projectId: Int,
             projectLeaderCanEditProjectLeader: Option[Boolean] = None,
             useWikiTreeView: Option[Boolean],
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit io: IOContext): ProjectSettingRecord = withDBSession(io) { implicit session =>
    val column = ProjectSettingRecord.column
    withSQL {
      insert.into(ProjectSettingRecord).columns(
        column.field("projectId"),
        column.field("projectLeaderCanEditProjectLeader"),
        column.field("useWikiTreeView"),
        column.field("createdUserId"),
        column.field("created"),
        column.field("updatedUserId"),
        column.field("updated")
      ).values(projectId,
        projectLeaderCanEditProjectLeader.getOrElse(false),
        useWikiTreeView.getOrElse(false),
        createdUserId,
        created,
        updatedUserId,
        updated
      )
    }.update.apply()
    // Built from the arguments, not read back: with useWikiTreeView = None the row stores false
    // but this record keeps None.
    ProjectSettingRecord(projectId,
      projectLeaderCanEditProjectLeader,
      useWikiTreeView,
      createdUserId,
      created,
      updatedUserId,
      updated
    )
  }

  /**
   * Leaves created and createdUserId untouched. The affected-row count is ignored, so a projectId
   * with no row still returns the record as if saved.
   */
  def save(record: ProjectSettingRecord)(implicit io: IOContext): ProjectSettingRecord = withDBSession(io) { implicit session =>
    val column = ProjectSettingRecord.column
    withSQL {
      update(ProjectSettingRecord as ps).set(
        column.field("projectId") -> record.projectId,
        column.field("projectLeaderCanEditProjectLeader") -> record.projectLeaderCanEditProjectLeader.getOrElse(false),
        column.field("useWikiTreeView") -> record.useWikiTreeView.getOrElse(false),
        column.field("updatedUserId") -> record.updatedUserId,
        // the update time is bound as a java.sql.Timestamp
        column.field("updated").->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v => (stmt, idx) =>
          // Only the instant is stored; the zone of updated is dropped by toInstant.
          stmt.setTimestamp(idx, Timestamp.from(v.toInstant))
        })
      ).where.eq(column.field("projectId"), record.projectId)
    }.update.apply()
    record
  }

  /**
   * Removes every row with this projectId; a missing id is a silent no-op.
   */
  def destroy(projectId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = ProjectSettingRecord.column
    withSQL {
      delete.from(ProjectSettingRecord)
        .where
        .eq(column.field("projectId"), projectId)
    }.update.apply()
  }

}
