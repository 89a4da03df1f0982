/*
 * Maps rows of the job_shared_file_updated table to an immutable record through ScalikeJDBC's
 * SQLSyntaxSupport, where the companion declares the table and columns, and both apply overloads
 * read one result row.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime
import scalikejdbc._
import scalikejdbc.jsr310._

case class JobSharedFileUpdatedRecord(
    id: Long,
    sharedFileId: Int,
    typeId: Short,
    created: ZonedDateTime
)

object JobSharedFileUpdatedRecord extends SQLSyntaxSupport[JobSharedFileUpdatedRecord] {
  override val tableName = "job_shared_file_updated"
  override val columns =
    Seq("ID", "SHARED_FILE_ID", "TYPE", "CREATED")
  /**
   * Without this entry, typeId would resolve to a TYPE_ID column, which is not in the declared
   * column list.
   */
  override val nameConverters = Map("typeId" -> "type")

  /**
   * Forwards to the ResultName overload, so both read the same aliased columns.
   */
  def apply(
      jsfu: SyntaxProvider[JobSharedFileUpdatedRecord]
  )(rs: WrappedResultSet): JobSharedFileUpdatedRecord = apply(jsfu.resultName)(rs)

  def apply(
      jsfu: ResultName[JobSharedFileUpdatedRecord]
  )(rs: WrappedResultSet): JobSharedFileUpdatedRecord =
    new JobSharedFileUpdatedRecord(
      id = rs.get(jsfu.field("id")),
      sharedFileId = rs.get(jsfu.field("sharedFileId")),
      typeId = rs.get(jsfu.field("typeId")),
      created = rs.get(jsfu.field("created"))
    )
}
