/*
 * Maps rows of the "git" table to GitRecord and converts between GitRecord and the domain
 * GitSetting. The SQLSyntaxSupport settings (table name, column list and name converter) decide
 * which column each field reads in the apply readers. toRecord and toGit move the fields across
 * one by one, unwrapping or wrapping the id types.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.git.{ GitId, GitSetting, GitType }
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId

import scalikejdbc._
import scalikejdbc.jsr310._

case class GitRecord(
  id: Int,
  projectId: Int,
  typeId: Short,
  commitIssueUpdate: Boolean,
  createdUserId: Option[Int],
  created: ZonedDateTime,
  updatedUserId: Option[Int],
  updated: ZonedDateTime
)

object GitRecord extends SQLSyntaxSupport[GitRecord] {

  /**
   * Delegates to the ResultName overload, so reads through a SyntaxProvider use the same aliased
   * column names.
   */
  def apply(rd: SyntaxProvider[GitRecord])(rs: WrappedResultSet): GitRecord = apply(rd.resultName)(rs)
  def apply(rd: ResultName[GitRecord])(rs: WrappedResultSet): GitRecord =
    GitRecord(
      id = rs.get(rd.id),
      projectId = rs.get(rd.projectId),
      typeId = rs.get(rd.typeId),
      commitIssueUpdate = rs.get(rd.commitIssueUpdate),
      createdUserId = rs.get(rd.createdUserId),
      created = rs.get(rd.created),
      updatedUserId = rs.get(rd.updatedUserId),
      updated = rs.get(rd.updated)
    )

  override val tableName = "git"

  /**
   * Columns are listed here rather than looked up from database metadata, so a new field needs an
   * entry here too.
   */
  override val columns =
    Seq(
      "ID",
      "PROJECT_ID",
      "TYPE",
      "COMMIT_ISSUE_UPDATE",
      "CREATED_USER_ID",
      "CREATED",
      "UPDATED_USER_ID",
      "UPDATED"
    )

  // the typeId field is stored in the "type" column
  override val nameConverters: Map[String, String] = Map(
    "typeId" -> "type"
  )

  /**
   * Absent user ids stay None, and the git type is stored by its numeric id.
   */
  def toRecord(git: GitSetting): GitRecord = {
    GitRecord(
      git.id.value,
      git.projectId.value,
      git.gitType.id,
      git.commitIssueUpdate,
      git.createdUserId.map(_.value),
      git.created,
      git.updatedUserId.map(_.value),
      git.updated
    )
  }

  /**
   * Reverses toRecord field by field, rebuilding GitType from the stored short.
   */
  def toGit(record: GitRecord): GitSetting = {
    GitSetting(
      id = GitId(record.id),
      projectId = ProjectId(record.projectId),
      gitType = GitType(record.typeId),
      commitIssueUpdate = record.commitIssueUpdate,
      createdUserId = record.createdUserId.map(UserId(_)),
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId(_)),
      updated = record.updated
    )
  }
}
