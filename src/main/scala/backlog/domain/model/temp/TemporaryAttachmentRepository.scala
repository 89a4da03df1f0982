/*
 * Stores files uploaded ahead of their target; single and batch lookups take the uploader's UserId
 * as well as the id. Calls return Futures under an implicit IOContext.
 */
package backlog.domain.model.temp

import java.time.ZonedDateTime

import scala.concurrent.Future

import backlog.domain.model.space.UserId
import backlog.support.IOContext

trait TemporaryAttachmentRepository {
  def attachmentOfIdAndUserId(id: TemporaryAttachmentId, userId: UserId)(implicit io: IOContext): Future[TemporaryAttachment]
  def attachmentOfIdsAndUserId(id: Seq[TemporaryAttachmentId], userId: UserId)(implicit io: IOContext): Future[List[TemporaryAttachment]]
  /**
   * Finds ids by creation time, given as a ZonedDateTime.
   */
  def attachmentIdsOfCreated(created: ZonedDateTime)(implicit io: IOContext): Future[List[TemporaryAttachmentId]]
  /**
   * Counts the temporary files one user has uploaded.
   */
  def countOfCreatedUserId(userId: UserId)(implicit io: IOContext): Future[Int]
  /**
   * Adds a new entity; this repository names it store rather than add.
   */
  def store(entity: TemporaryAttachment)(implicit io: IOContext): Future[TemporaryAttachment]
  def update(entity: TemporaryAttachment)(implicit io: IOContext): Future[TemporaryAttachment]
  def remove(id: TemporaryAttachmentId)(implicit io: IOContext): Future[Unit]
}
