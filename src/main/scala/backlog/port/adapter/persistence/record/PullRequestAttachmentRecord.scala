/*
 * Maps rows of the pull_request_attachment table to and from the PullRequestAttachment domain
 * model with ScalikeJDBC. The companion reads a row, via alias-qualified column names, into a flat
 * record. It then turns that record into the domain object, adding a created user that the caller
 * supplies. toRecord goes the other way and keeps only that user's id.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.pullrequest.{PullRequestAttachment, PullRequestAttachmentId, PullRequestId}
import backlog.domain.model.space.{User, UserId}
import scalikejdbc._
import scalikejdbc.jsr310._

object PullRequestAttachmentRecord extends SQLSyntaxSupport[PullRequestAttachmentRecord]{
  override val tableName = "pull_request_attachment"
  override val columns = Seq("ID", "PULL_REQUEST_ID", "NAME", "SIZE", "PATH", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Takes the table alias and passes its resultName to the overload below, so both read the same
   * aliased columns.
   */
  def apply(pra: SyntaxProvider[PullRequestAttachmentRecord])(rs: WrappedResultSet): PullRequestAttachmentRecord = apply(pra.resultName)(rs)
  def apply(pra: ResultName[PullRequestAttachmentRecord])(rs: WrappedResultSet): PullRequestAttachmentRecord = new PullRequestAttachmentRecord(
    id = rs.get(pra.id),
    pullRequestId = rs.get(pra.pullRequestId),
    name = rs.get(pra.name),
    size = rs.get(pra.size),
    path = rs.get(pra.path),
    createdUserId = rs.get(pra.createdUserId),
    created = rs.get(pra.created),
    updatedUserId = rs.get(pra.updatedUserId),
    updated = rs.get(pra.updated)
  )

  /**
   * The record holds only createdUserId, so the caller must look up the User; passing None yields
   * an attachment without a creator, while updatedUserId stays a bare id.
   */
  def toPullRequestAttachment(record: PullRequestAttachmentRecord, createdUser: Option[User]): PullRequestAttachment =
    PullRequestAttachment(
      id = PullRequestAttachmentId(record.id),
      pullRequestId = PullRequestId(record.pullRequestId),
      name = record.name,
      size = record.size,
      path = record.path,
      createdUser = createdUser,
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId(_)),
      updated = record.updated
    )

  /**
   * The created user is reduced to its id, so a round trip through a record needs a fresh user
   * lookup.
   */
  def toRecord(attachment: PullRequestAttachment): PullRequestAttachmentRecord =
    PullRequestAttachmentRecord(
      id = attachment.id.value,
      pullRequestId = attachment.pullRequestId.value,
      name = attachment.name,
      size = attachment.size,
      path = attachment.path,
      createdUserId = attachment.createdUser.map(_.id.value),
      created = attachment.created,
      updatedUserId = attachment.updatedUserId.map(_.value),
      updated = attachment.updated
    )
}

/**
 * Nullable columns are Options defaulting to None; ids and size are plain Ints.
 */
case class PullRequestAttachmentRecord(
  id: Int,
  pullRequestId: Int,
  name: String,
  size: Int,
  path: Option[String] = None,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
)
