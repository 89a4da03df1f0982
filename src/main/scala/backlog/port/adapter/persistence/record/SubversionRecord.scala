/*
 * Maps rows of the subversion table to and from the domain's SubversionSetting. A query built with
 * the companion's syntax provider reads each row through apply into a flat SubversionRecord, then
 * toSubversion wraps the raw ids into domain value types, while toRecord flattens a setting back
 * into a record. The column list and the typeId name mapping must stay in step with the case class
 * fields, because fields are resolved to columns by name.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.domain.model.subversion.{ SubversionId, SubversionSetting, SubversionType }
import scalikejdbc._
import scalikejdbc.jsr310._

case class SubversionRecord(
    id: Int,
    projectId: Int,
    typeId: Short,
    url: Option[String],
    svnUser: Option[String],
    svnPassword: Option[String],
    commitIssueUpdate: Boolean,
    createdUserId: Option[Int],
    created: ZonedDateTime,
    updatedUserId: Option[Int],
    updated: ZonedDateTime
)

object SubversionRecord extends SQLSyntaxSupport[SubversionRecord] {

  override val tableName = "subversion"

  override val columns = Seq(
    "ID",
    "PROJECT_ID",
    "TYPE",
    "URL",
    "SVN_USER",
    "SVN_PASSWORD",
    "COMMIT_ISSUE_UPDATE",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * Without this mapping the field typeId would resolve to a TYPE_ID column, but the table stores
   * it as TYPE.
   */
  override val nameConverters: Map[String, String] = Map(
    "typeId" -> "type"
  )

  /**
   * Accepts the provider built from an alias and reads through its resultName, so callers can pass
   * the alias directly.
   */
  def apply(rd: SyntaxProvider[SubversionRecord])(rs: WrappedResultSet): SubversionRecord =
    apply(rd.resultName)(rs)

  /**
   * Each field is read by its aliased column label, and rs.get takes its type from the constructor
   * parameter, so Option fields turn SQL NULL into None.
   */
  def apply(rd: ResultName[SubversionRecord])(rs: WrappedResultSet): SubversionRecord = new SubversionRecord(
    id = rs.get(rd.field("id")),
    projectId = rs.get(rd.field("projectId")),
    typeId = rs.get(rd.field("typeId")),
    url = rs.get(rd.field("url")),
    svnUser = rs.get(rd.field("svnUser")),
    svnPassword = rs.get(rd.field("svnPassword")),
    commitIssueUpdate = rs.get(rd.field("commitIssueUpdate")),
    createdUserId = rs.get(rd.field("createdUserId")),
    created = rs.get(rd.field("created")),
    updatedUserId = rs.get(rd.field("updatedUserId")),
    updated = rs.get(rd.field("updated"))
  )

  /**
   * Unwraps the id wrappers into plain ints and the type into its Short id; absent user ids stay
   * None.
   */
  def toRecord(subversion: SubversionSetting): SubversionRecord =
    SubversionRecord(
      id = subversion.id.value,
      projectId = subversion.projectId.value,
      typeId = subversion.subversionType.id,
      url = subversion.url,
      svnUser = subversion.svnUser,
      svnPassword = subversion.svnPassword,
      commitIssueUpdate = subversion.commitIssueUpdate,
      createdUserId = subversion.createdUserId.map(_.value),
      created = subversion.created,
      updatedUserId = subversion.updatedUserId.map(_.value),
      updated = subversion.updated
    )

  /**
   * Inverse of toRecord, rebuilding the type from its stored id.
   */
  def toSubversion(record: SubversionRecord): SubversionSetting = SubversionSetting(
    id = SubversionId(record.id),
    projectId = ProjectId(record.projectId),
    subversionType = SubversionType(record.typeId),
    url = record.url,
    svnUser = record.svnUser,
    svnPassword = record.svnPassword,
    commitIssueUpdate = record.commitIssueUpdate,
    createdUserId = record.createdUserId.map(UserId(_)),
    created = record.created,
    updatedUserId = record.updatedUserId.map(UserId(_)),
    updated = record.updated
  )
}
