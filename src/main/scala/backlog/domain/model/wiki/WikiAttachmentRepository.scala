/*
 * Stores files attached to wiki pages. Metadata and bytes are kept apart: lookups return
 * WikiAttachment without content, contentOfId fetches the bytes, and add takes the content as a
 * separate Option. Calls return Futures under an implicit IOContext.
 */
package backlog.domain.model.wiki

import scala.concurrent.Future

import backlog.support.IOContext

trait WikiAttachmentRepository {

  /**
   * Needs the page id as well as the attachment id.
   */
  def attachmentOfId(wikiId: WikiId, attachmentId: WikiAttachmentId)(implicit io: IOContext): Future[WikiAttachment]

  def attachmentOfIds(wikiId: WikiId, ids: Seq[WikiAttachmentId])(implicit io: IOContext): Future[List[WikiAttachment]]

  def attachmentOfWikiIdAndName(wikiId: WikiId, name: String)(implicit io: IOContext): Future[WikiAttachment]

  def allAttachmentOfWiki(wikiId: WikiId)(implicit io: IOContext): Future[List[WikiAttachment]]

  /**
   * Keyed by attachment id alone, without the page.
   */
  def contentOfId(attachmentId: WikiAttachmentId)(implicit io: IOContext): Future[Array[Byte]]

  def countAttachmentOfWiki(wikiId: WikiId)(implicit io: IOContext): Future[Int]

  def add(wikiAttachment: WikiAttachment, content: Option[Array[Byte]])(implicit io: IOContext): Future[WikiAttachment]

  def remove(wikiAttachmentId: WikiAttachmentId)(implicit io: IOContext): Future[Unit]

  /** The ids among the given ones that exist. */
  def attachmentIdsOfIds(attachmentIds: Seq[WikiAttachmentId])(implicit io: IOContext): Future[List[WikiAttachmentId]]
}
