/*
 * Maps rows of the repository table to and from git and Subversion domain repositories through
 * scalikejdbc. RepositoryRecord holds one row's raw values, and its companion gives the table
 * metadata, reads a row by column alias and turns a record into either domain type. Neither
 * converter looks at typeId, so callers pick one by that value.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.git.{ GitRepository, GitRepositoryId }
import backlog.domain.model.project.{ ProjectId, RepositoryType }
import backlog.domain.model.space.UserId
import backlog.domain.model.subversion.{ SubversionRepository, SubversionRepositoryId }
import scalikejdbc._
import scalikejdbc.jsr310._

case class RepositoryRecord(
    id: Int,
    projectId: Int,
    typeId: Short,
    name: String,
    description: Option[String] = None,
    hookUrl: Option[String] = None,
    displayOrder: Int,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
) {}

object RepositoryRecord extends SQLSyntaxSupport[RepositoryRecord] {

  override val tableName = "repository"

  override val columns = Seq(
    "ID",
    "PROJECT_ID",
    "TYPE",
    "NAME",
    "DESCRIPTION",
    "HOOK_URL",
    "DISPLAY_ORDER",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * Without this, scalikejdbc would derive the column TYPE_ID from the field typeId, which is not
   * in columns; it maps typeId to TYPE instead.
   */
  override val nameConverters = Map(
    "typeId" -> "type"
  )

  /**
   * Reads each field under the alias the query gave it, so rd must come from the same syntax used
   * in the SELECT; Option fields come back None for SQL NULL.
   */
  def apply(rd: ResultName[RepositoryRecord])(rs: WrappedResultSet): RepositoryRecord = new RepositoryRecord(
    id = rs.get(rd.field("id")),
    projectId = rs.get(rd.field("projectId")),
    typeId = rs.get(rd.field("typeId")),
    name = rs.get(rd.field("name")),
    description = rs.get(rd.field("description")),
    hookUrl = rs.get(rd.field("hookUrl")),
    displayOrder = rs.get(rd.field("displayOrder")),
    createdUserId = rs.get(rd.field("createdUserId")),
    created = rs.get(rd.field("created")),
    updatedUserId = rs.get(rd.field("updatedUserId")),
    updated = rs.get(rd.field("updated"))
  )

  /**
   * Lets a caller pass the syntax provider itself, such as from RepositoryRecord.syntax("r"), and
   * reuses its result names.
   */
  def apply(rd: SyntaxProvider[RepositoryRecord])(rs: WrappedResultSet): RepositoryRecord = apply(rd.resultName)(rs)

  /**
   * Wraps the raw ids in domain id types and drops typeId, which GitRepository has no field for.
   */
  def toGitRepository(record: RepositoryRecord): GitRepository = new GitRepository(
    id = GitRepositoryId(record.id),
    projectId = ProjectId(record.projectId),
    name = record.name,
    description = record.description,
    hookUrl = record.hookUrl,
    displayOrder = record.displayOrder,
    createdUserId = record.createdUserId map { UserId(_) },
    created = record.created,
    updatedUserId = record.updatedUserId map { UserId(_) },
    updated = record.updated
  )

  def toSubversionRepository(record: RepositoryRecord): SubversionRepository = new SubversionRepository(
    id = SubversionRepositoryId(record.id),
    projectId = ProjectId(record.projectId),
    name = record.name,
    description = record.description,
    hookUrl = record.hookUrl,
    displayOrder = record.displayOrder,
    createdUserId = record.createdUserId map { UserId(_) },
    created = record.created,
    updatedUserId = record.updatedUserId map { UserId(_) },
    updated = record.updated
  )

  /**
   * The only record builder shown, and it always stores RepositoryType.Subversion.id as typeId, so
   * a row written here reads back through toSubversionRepository.
   */
  def toRecord(subversionRepository: SubversionRepository): RepositoryRecord =
    new RepositoryRecord(
      id = subversionRepository.id.value,
      projectId = subversionRepository.projectId.value,
      typeId = RepositoryType.Subversion.id,
      name = subversionRepository.name,
      description = subversionRepository.description,
      hookUrl = subversionRepository.hookUrl,
      displayOrder = subversionRepository.displayOrder,
      createdUserId = subversionRepository.createdUserId map { _.value },
      created = subversionRepository.created,
      updatedUserId = subversionRepository.updatedUserId map { _.value },
      updated = subversionRepository.updated
    )
}
