/*
 * Converts rows of the temporary_attachment table to and from the TemporaryAttachment domain model
 * using scalikejdbc. A query result is read into a flat record through either apply overload.
 * toTemporaryAttachment then wraps the raw ints in domain id types, and toRecord unwraps them
 * again for writing.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId
import backlog.domain.model.temp.{TemporaryAttachment, TemporaryAttachmentId}
import scalikejdbc._
import scalikejdbc.jsr310._

case class TemporaryAttachmentRecord(
  id: Int,
  name: String,
  size: Int,
  content: Option[Array[Byte]] = None,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
)

object TemporaryAttachmentRecord extends SQLSyntaxSupport[TemporaryAttachmentRecord] {
  override val tableName = "temporary_attachment"
  /**
   * Fields such as createdUserId are matched to these names by scalikejdbc's
   * camelCase-to-snake_case conversion, so any new field needs a matching column entry here.
   */
  override val columns = Seq(
    "ID",
    "NAME",
    "SIZE",
    "CONTENT",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  def apply(w: SyntaxProvider[TemporaryAttachmentRecord])(
    rs: WrappedResultSet
  ): TemporaryAttachmentRecord =
    // Uses the ResultName overload, so both alias styles share one column mapping.
    apply(w.resultName)(rs)

  def apply(ta: ResultName[TemporaryAttachmentRecord])(rs: WrappedResultSet): TemporaryAttachmentRecord =
    new TemporaryAttachmentRecord(
      id = rs.int(ta.id),
      name = rs.string(ta.name),
      size = rs.int(ta.size),
      content = rs.bytesOpt(ta.content),
      createdUserId = rs.intOpt(ta.createdUserId),
      created = rs.zonedDateTime(ta.created),
      updatedUserId = rs.intOpt(ta.updatedUserId),
      updated = rs.zonedDateTime(ta.updated)
    )

  def toTemporaryAttachment(record: TemporaryAttachmentRecord): TemporaryAttachment =
    new TemporaryAttachment(
      TemporaryAttachmentId(record.id),
      record.name,
      record.size,
      record.content,
      record.createdUserId.map(value => UserId(value)),
      record.created,
      record.updatedUserId.map(value => UserId(value)),
      record.updated
    )

  /**
   * Does the reverse of toTemporaryAttachment, and the positional arguments must keep the case
   * class field order.
   */
  def toRecord(entity: TemporaryAttachment): TemporaryAttachmentRecord =
    new TemporaryAttachmentRecord(
      entity.id.value,
      entity.name,
      entity.size,
      entity.content,
      entity.createdUserId.map(_.value),
      entity.created,
      entity.updatedUserId.map(_.value),
      entity.updated
    )
}
