/*
 * Declares storage of issue attachments, both their metadata and their byte content, each call
 * asynchronous under an IOContext.
 */
package backlog.domain.model.issue

import backlog.domain.model.space.SpaceId
import backlog.support.IOContext

import scala.concurrent.Future

trait AttachmentRepository {
  def attachmentOfId(attachmentId: AttachmentId)(implicit io: IOContext): Future[Attachment]
  /**
   * This overload also takes the IssueId of the issue the attachment belongs to.
   */
  def attachmentOfId(issueId: IssueId, attachmentId: AttachmentId)(implicit io: IOContext): Future[Attachment]
  def allAttachmentOfIssue(issueId: IssueId)(implicit io: IOContext): Future[List[Attachment]]
  def attachmentOfIssueIdAndName(issueId: IssueId, name: String)(implicit io: IOContext): Future[Attachment]
  def contentOfId(attachmentId: AttachmentId)(implicit io: IOContext): Future[Array[Byte]]
  def countAttachmentOfIssue(issueId: IssueId)(implicit io: IOContext): Future[Int]
  /**
   * A Long, since the Int sizes of many attachments can sum past Int.MaxValue (2,147,483,647),
   * e.g. three files of one billion each.
   */
  def attachmentTotalSizeOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[Long]
  def add(attachment: Attachment, content: Option[Array[Byte]])(implicit io: IOContext): Future[Attachment]
  /**
   * Removal goes by id, unlike CommentRepository.remove, which takes the whole Comment.
   */
  def remove(attachmentId: AttachmentId)(implicit io: IOContext): Future[Unit]
  def attachmentIdsOfIds(attachmentIds: Seq[AttachmentId])(implicit io: IOContext): Future[List[AttachmentId]]
}
