/*
 * Maps rows of the shared_file table to SharedFileRecord with scalikejdbc and converts between
 * that record and the domain SharedFile. On reads, a query's result names feed apply, which builds
 * the record, and toSharedFile then wraps its raw ids in domain types. On writes, toRecord goes
 * the other way.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId
import backlog.domain.model.sharedfile.{SharedFileType, SharedFileId, SharedFile}
import backlog.domain.model.space.UserId
import scalikejdbc.jsr310._
import scalikejdbc.{SyntaxProvider, ResultName, WrappedResultSet, SQLSyntaxSupport}

case class SharedFileRecord(id: Int, projectId: Int, dir: String, name: String, size: Option[Long] = None, typeId: Int,
                            createdUserId: Option[Int] = None, created: ZonedDateTime, updatedUserId: Option[Int] = None,
                            updated: ZonedDateTime)

object SharedFileRecord extends SQLSyntaxSupport[SharedFileRecord] {

  override val tableName  = "shared_file"
  override val columns = Seq("ID", "PROJECT_ID", "DIR", "NAME", "SIZE", "TYPE", "CREATED_USER_ID", "CREATED",
                             "UPDATED_USER_ID", "UPDATED")

  /**
   * The case-class field typeId maps to the column named type, which is listed as TYPE in columns.
   * Because of this, sf.typeId resolves to that column rather than to a derived type_id name.
   */
  override val nameConverters = Map("typeId" -> "type")

  /**
   * Delegates to the ResultName overload with the alias's result names, so both call styles share
   * one mapping.
   */
  def apply(w: SyntaxProvider[SharedFileRecord])(rs: WrappedResultSet): SharedFileRecord = apply(w.resultName)(rs)

  /**
   * SIZE and the two user-id columns are read as Options, so SQL NULL becomes None. The other
   * columns are read as non-null values.
   */
  def apply(sf: ResultName[SharedFileRecord])(rs: WrappedResultSet): SharedFileRecord = new SharedFileRecord(
    id = rs.int(sf.id),
    projectId = rs.int(sf.projectId),
    dir = rs.string(sf.dir),
    name = rs.string(sf.name),
    size = rs.longOpt(sf.size),
    typeId = rs.int(sf.typeId),
    createdUserId = rs.intOpt(sf.createdUserId),
    created = rs.zonedDateTime(sf.created),
    updatedUserId = rs.intOpt(sf.updatedUserId),
    updated = rs.zonedDateTime(sf.updated)
  )

  /**
   * Optional user ids are mapped element-wise, so None stays None.
   */
  def toSharedFile(record: SharedFileRecord): SharedFile = new SharedFile(
    id = SharedFileId(record.id),
    projectId = ProjectId(record.projectId),
    dir = record.dir,
    name = record.name,
    size = record.size,
    typeId = SharedFileType(record.typeId),
    createdUserId = record.createdUserId.map(UserId(_)),
    created = record.created,
    updatedUserId = record.updatedUserId.map(UserId(_)),
    updated = record.updated
  )

  /**
   * Inverse of toSharedFile: each id is unwrapped to its raw value, and the type is stored through
   * its id field.
   */
  def toRecord(record: SharedFile): SharedFileRecord = new SharedFileRecord(
    id = record.id.value,
    projectId = record.projectId.value,
    dir = record.dir,
    name = record.name,
    size = record.size,
    typeId = record.typeId.id,
    createdUserId = record.createdUserId.map(_.value),
    created = record.created,
    updatedUserId = record.updatedUserId.map(_.value),
    updated = record.updated
  )
}
