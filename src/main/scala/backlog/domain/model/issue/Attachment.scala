/*
 * An issue's attached file: its name, size, the user who added it and when it was last updated.
 */
package backlog.domain.model.issue

import java.time.ZonedDateTime

import backlog.domain.model.space.{User, UserId}

/**
 * Because this class defines copy itself, Scala generates no copy for it, so copy(id = ...) does
 * not compile; a new field must be added both to the constructor and to copy's parameters.
 */
case class Attachment(
  id: AttachmentId,
  issueId: IssueId,
  name: String,
  size: Int,
  createdUser: Option[User],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
) {
  /**
   * None when no creating user is set.
   */
  def createdUserId: Option[UserId] = createdUser.map(_.id)

  /** Its callers name the id `attachmentId` when copying (e.g. to set the id the database generated). */
  def copy(
    attachmentId: AttachmentId = id,
    issueId: IssueId = issueId,
    name: String = name,
    size: Int = size,
    createdUser: Option[User] = createdUser,
    created: ZonedDateTime = created,
    updatedUserId: Option[UserId] = updatedUserId,
    updated: ZonedDateTime = updated
  ): Attachment = Attachment(attachmentId, issueId, name, size, createdUser, created, updatedUserId, updated)
}
