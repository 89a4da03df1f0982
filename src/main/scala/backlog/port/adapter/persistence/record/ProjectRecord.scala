/*
 * Maps rows of the project table, read together with an optional project-setting row, to
 * ProjectRecord, and converts between ProjectRecord and the domain Project. Reading goes through
 * apply on one WrappedResultSet row to build a record, and toProject then fills in defaults and
 * wraps ids. toRecord runs the other way for writes. Nullable columns are kept as Options in the
 * record and are only resolved in the domain conversion.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.config.TextFormattingRule
import backlog.domain.model.project.{Project, ProjectId}
import backlog.domain.model.space.{SpaceId, UserId}
import scalikejdbc.{ResultName, SQLSyntaxSupport, SyntaxProvider, WrappedResultSet}
import scalikejdbc.jsr310._

object ProjectRecord extends SQLSyntaxSupport[ProjectRecord] {

  override val tableName = "project"

  /**
   * The p.xxx accessors used in apply resolve against this list, so a field added to the case
   * class also needs its column added here.
   */
  override val columns = Seq(
    "ID",
    "SPACE_ID",
    "PROJECT_KEY",
    "DISABLED",
    "NAME",
    "DISPLAY_ORDER",
    "ARCHIVED",
    "USE_GANTT",
    "USE_BURNDOWN",
    "USE_RESOLVED_FOR_CHART",
    "USE_PARENT_CHILD_ISSUE",
    "ICON",
    "TEXT_FORMATTING_RULE",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * Takes the query's syntax provider for this table and passes on its result name, so callers can
   * hand over the alias they used in the select.
   */
  def apply(w: SyntaxProvider[ProjectRecord], ps: ResultName[ProjectSettingRecord])(rs: WrappedResultSet): ProjectRecord =
    apply(w.resultName, ps)(rs)

  /**
   * The row must carry columns for both aliases, this table's and the settings one, as a join
   * would give. Nullable columns use the *Opt readers. The settings part is read through
   * ProjectSettingRecord.opt with its own result name.
   */
  def apply(p: ResultName[ProjectRecord], ps: ResultName[ProjectSettingRecord])(rs: WrappedResultSet): ProjectRecord =
    ProjectRecord(
      id = rs.int(p.id),
      spaceId = rs.int(p.spaceId),
      projectKey = rs.string(p.projectKey),
      disabled = rs.int(p.disabled),
      name = rs.string(p.name),
      displayOrder = rs.intOpt(p.displayOrder),
      archived = rs.boolean(p.archived),
      useGantt = rs.booleanOpt(p.useGantt),
      useBurndown = rs.booleanOpt(p.useBurndown),
      useResolvedForChart = rs.booleanOpt(p.useResolvedForChart),
      useParentChildIssue = rs.booleanOpt(p.useParentChildIssue),
      projectSetting = ProjectSettingRecord.opt(ps)(rs),
      icon = rs.stringOpt(p.icon),
      textFormattingRule = rs.stringOpt(p.textFormattingRule),
      createdUserId = rs.intOpt(p.createdUserId),
      created = rs.zonedDateTime(p.created),
      updatedUserId = rs.intOpt(p.updatedUserId),
      updated = rs.zonedDateTime(p.updated)
    )

  /**
   * Absent feature flags become false, so None and Some(false) give the same Project. Plain Int
   * ids are wrapped in their id types.
   */
  def toProject(record: ProjectRecord): Project = Project(
    id = ProjectId(record.id),
    spaceId = SpaceId(record.spaceId),
    projectKey = record.projectKey,
    disabled = record.disabled,
    name = record.name,
    displayOrder = record.displayOrder,
    archived = record.archived,
    useGantt = record.useGantt.getOrElse(false),
    useBurndown = record.useBurndown.getOrElse(false),
    useResolvedForChart = record.useResolvedForChart.getOrElse(false),
    useParentChildIssue = record.useParentChildIssue.getOrElse(false),
    projectSetting = record.projectSetting.map(r => ProjectSettingRecord.toProjectSetting(r)),
    icon = record.icon,
    textFormattingRule = record.textFormattingRule.map(s => TextFormattingRule(s)),
    createdUserId = record.createdUserId.map(v => UserId(v)),
    created = record.created,
    updatedUserId = record.updatedUserId.map(v => UserId(v)),
    updated = record.updated
  )

  /**
   * Flags are always written as Some. For example, a record read with useGantt = None comes back
   * from toProject and then toRecord as Some(false).
   */
  def toRecord(entity: Project): ProjectRecord = ProjectRecord(
    id = entity.id.value,
    spaceId = entity.spaceId.value,
    projectKey = entity.projectKey,
    disabled = entity.disabled,
    name = entity.name,
    displayOrder = entity.displayOrder,
    archived = entity.archived,
    useGantt = Some(entity.useGantt),
    useBurndown = Some(entity.useBurndown),
    useResolvedForChart = Some(entity.useResolvedForChart),
    useParentChildIssue = Some(entity.useParentChildIssue),
    projectSetting = entity.projectSetting.map(r => ProjectSettingRecord.toRecord(r)),
    icon = entity.icon,
    textFormattingRule = entity.textFormattingRule.map(_.key),
    createdUserId = entity.createdUserId.map(_.value),
    created = entity.created,
    updatedUserId = entity.updatedUserId.map(_.value),
    updated = entity.updated
  )

}

/**
 * Columns that may be null are Options and default to None.
 */
case class ProjectRecord(
  id: Int,
  spaceId: Int,
  projectKey: String,
  disabled: Int,
  name: String,
  displayOrder: Option[Int] = None,
  archived: Boolean,
  useGantt: Option[Boolean] = None,
  useBurndown: Option[Boolean] = None,
  useResolvedForChart: Option[Boolean] = None,
  useParentChildIssue: Option[Boolean] = None,
  projectSetting: Option[ProjectSettingRecord],
  icon: Option[String] = None,
  textFormattingRule: Option[String] = None,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
) {
  /**
   * Computed once at construction: false when there is no setting record or when the setting's own
   * value is None.
   */
  val projectLeaderCanEditProjectLeader: Boolean = this.projectSetting.flatMap(_.projectLeaderCanEditProjectLeader).getOrElse(false)
  val useWikiTreeView: Boolean = this.projectSetting.flatMap(_.useWikiTreeView).getOrElse(false)
}
