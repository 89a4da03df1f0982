/*
 * Maps rows of the project_setting table to the domain ProjectSetting and back, using scalikejdbc.
 * Query results are read into ProjectSettingRecord through the apply overloads or opt, then turned
 * into the domain type with toProjectSetting. toRecord goes the other way. Nullable flag columns
 * are kept as Option in the record and become plain booleans in the domain.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.project.{ProjectId, ProjectSetting}
import backlog.domain.model.space.UserId
import scalikejdbc._
import scalikejdbc.jsr310._

case class ProjectSettingRecord(
  projectId: Int,
  projectLeaderCanEditProjectLeader: Option[Boolean] = None,
  useWikiTreeView: Option[Boolean] = None,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
)

object ProjectSettingRecord extends SQLSyntaxSupport[ProjectSettingRecord] {

  override val tableName = "project_setting"
  override val columns = Seq(
    "PROJECT_ID",
    "PROJECT_LEADER_CAN_EDIT_PROJECT_LEADER",
    "USE_WIKI_TREE_VIEW",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * Reads the row through the provider's result-name aliases by delegating to the ResultName
   * overload.
   */
  def apply(w: SyntaxProvider[ProjectSettingRecord])(rs: WrappedResultSet): ProjectSettingRecord =
    apply(w.resultName)(rs)

  /**
   * The flag and user-id columns are read as Options, so SQL NULLs there become None.
   */
  def apply(p: ResultName[ProjectSettingRecord])(rs: WrappedResultSet): ProjectSettingRecord =
    ProjectSettingRecord(
      projectId = rs.int(p.projectId),
      projectLeaderCanEditProjectLeader = rs.booleanOpt(p.projectLeaderCanEditProjectLeader),
      useWikiTreeView = rs.booleanOpt(p.useWikiTreeView),
      createdUserId = rs.intOpt(p.createdUserId),
      created = rs.zonedDateTime(p.created),
      updatedUserId = rs.intOpt(p.updatedUserId),
      updated = rs.zonedDateTime(p.updated)
    )

  // None when the row carries no project id, e.g. from an outer join
  def opt(p: ResultName[ProjectSettingRecord])(rs: WrappedResultSet): Option[ProjectSettingRecord] =
    // Only projectId is checked for presence; when it is there, every column is read through
    // apply.
    rs.intOpt(p.projectId).map(_ => apply(p)(rs))

  /**
   * A missing flag becomes false: a record with useWikiTreeView = None gives a setting with
   * useWikiTreeView = false.
   */
  def toProjectSetting(record: ProjectSettingRecord): ProjectSetting =
    ProjectSetting(
      projectId = ProjectId(record.projectId),
      projectLeaderCanEditProjectLeader = record.projectLeaderCanEditProjectLeader.getOrElse(false),
      useWikiTreeView = record.useWikiTreeView.getOrElse(false),
      createdUserId = record.createdUserId.map(UserId(_)),
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId(_)),
      updated = record.updated
    )

  /**
   * Flags are always wrapped in Some, so a record that passes through toProjectSetting and back
   * turns None into Some(false).
   */
  def toRecord(record: ProjectSetting): ProjectSettingRecord =
    ProjectSettingRecord(
      projectId = record.projectId.value,
      projectLeaderCanEditProjectLeader = Some(record.projectLeaderCanEditProjectLeader),
      useWikiTreeView = Some(record.useWikiTreeView),
      createdUserId = record.createdUserId.map(_.value),
      created = record.created,
      updatedUserId = record.updatedUserId.map(_.value),
      updated = record.updated
    )

}
