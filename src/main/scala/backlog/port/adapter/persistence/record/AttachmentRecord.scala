/*
 * Maps rows of the attachment table to and from Attachment domain objects with ScalikeJDBC. The
 * companion gives SQL syntax its table and column names, reads a row into a record without the
 * binary content, and converts between record and entity. The created user is only an id in the
 * record, so callers must look it up and pass it to toAttachment.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.issue._
import backlog.domain.model.space.{User, UserId}
import scalikejdbc._
import scalikejdbc.jsr310._

case class AttachmentRecord(
  id: Int,
  issueId: Int,
  name: String,
  size: Int,
  content: Option[Array[Byte]] = None,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime)

object AttachmentRecord extends SQLSyntaxSupport[AttachmentRecord] {

  override val tableName = "attachment"

  /**
   * Listing columns here means ScalikeJDBC does not need to read them from the table's metadata.
   */
  override val columns = Seq(
    "ID",
    "ISSUE_ID",
    "NAME",
    "SIZE",
    "CONTENT",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED")

  /**
   * Lets aliased syntax providers share the single reader below.
   */
  def apply(w: SyntaxProvider[AttachmentRecord])(rs: WrappedResultSet): AttachmentRecord =
    apply(w.resultName)(rs)

  // content is not read from the result set
  def apply(a: ResultName[AttachmentRecord])(rs: WrappedResultSet): AttachmentRecord = AttachmentRecord(
    id = rs.int(a.id),
    issueId = rs.int(a.issueId),
    name = rs.string(a.name),
    size = rs.int(a.size),
    createdUserId = rs.intOpt(a.createdUserId),
    created = rs.zonedDateTime(a.created),
    updatedUserId = rs.intOpt(a.updatedUserId),
    updated = rs.zonedDateTime(a.updated)
  )

  /**
   * The updated user stays a bare UserId, unlike the resolved created user.
   */
  def toAttachment(record: AttachmentRecord, createdUser: Option[User]): Attachment = Attachment(
    id = AttachmentId(record.id),
    issueId = IssueId(record.issueId),
    name = record.name,
    size = record.size,
    createdUser = createdUser,
    created = record.created,
    updatedUserId = record.updatedUserId map UserId.apply,
    updated = record.updated
  )

  /**
   * The entity holds no bytes, so content comes in separately; None leaves it empty.
   */
  def toRecord(entity: Attachment, content: Option[Array[Byte]]): AttachmentRecord = AttachmentRecord(
    id = entity.id.value,
    issueId = entity.issueId.value,
    name = entity.name,
    size = entity.size,
    content = content,
    createdUserId = entity.createdUserId map (_.value),
    created = entity.created,
    updatedUserId = entity.updatedUserId map (_.value),
    updated = entity.updated
  )

}
