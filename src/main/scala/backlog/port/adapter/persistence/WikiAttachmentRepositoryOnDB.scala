/*
 * Serves wiki attachments from the database through PageAttachmentDao, converting domain ids to
 * raw values and each returned PageAttachmentRecord into a WikiAttachment. Every method runs its
 * DAO call inside a Future on contexts.dbOperations, so the query runs on that execution context
 * and not on the caller's thread. Single-item lookups turn an empty result into a
 * NoSuchElementException. Each WikiId's value is passed wherever the DAO takes a page id.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.wiki.{WikiAttachment, WikiAttachmentId, WikiAttachmentRepository, WikiId}
import backlog.port.adapter.persistence.mysql.PageAttachmentDao
import backlog.port.adapter.persistence.record.PageAttachmentRecord
import backlog.support.{Contexts, IOContext}

import scala.concurrent.Future

class WikiAttachmentRepositoryOnDB @Inject()(contexts: Contexts) extends WikiAttachmentRepository {

  override def attachmentOfId(wikiId: WikiId, attachmentId: WikiAttachmentId)
                             (implicit io: IOContext): Future[WikiAttachment] = Future {
    // The lookup is keyed by both ids, so an attachment id that exists under a different wiki
    // comes back empty and is reported as missing.
    PageAttachmentDao.findByIdAndPageId(attachmentId.value, wikiId.value)
      .map(PageAttachmentRecord.toWikiAttachment)
      .getOrElse {
        // Thrown inside the Future body, so callers receive a failed Future and can recover on
        // NoSuchElementException to handle not-found.
        throw new NoSuchElementException(
          s"No such WikiAttachment. (wikiId:$wikiId, attachmentId:$attachmentId)")
      }
  }(contexts.dbOperations)

  override def attachmentOfIds(wikiId: WikiId, ids: Seq[WikiAttachmentId])
                              (implicit io: IOContext): Future[List[WikiAttachment]] = Future {
    // Argument order here is wiki id first, then ids, the reverse of findByIdAndPageId above.
    PageAttachmentDao.findByIds(wikiId.value, ids.map(_.value))
      .map(PageAttachmentRecord.toWikiAttachment)
  }(contexts.dbOperations)

  override def attachmentOfWikiIdAndName(wikiId: WikiId, name: String)
                                        (implicit io: IOContext): Future[WikiAttachment] = Future {
    PageAttachmentDao.findByWikiIdAndName(wikiId.value, name)
      .map(PageAttachmentRecord.toWikiAttachment)
      .getOrElse {
        throw new NoSuchElementException(
          s"No such WikiAttachment. (wikiId:$wikiId, name:$name)")
      }
  }(contexts.dbOperations)

  override def allAttachmentOfWiki(wikiId: WikiId)
                                  (implicit io: IOContext): Future[List[WikiAttachment]] = Future {
    PageAttachmentDao.findByPageId(wikiId.value).map(PageAttachmentRecord.toWikiAttachment)
  }(contexts.dbOperations)

  override def contentOfId(attachmentId: WikiAttachmentId)
                          (implicit io: IOContext): Future[Array[Byte]] = Future {
    // Only the attachment id is used, so no wiki is checked when fetching content.
    PageAttachmentDao.findContent(attachmentId.value)
      .getOrElse {
        throw new NoSuchElementException(
          s"No such WikiAttachment content. (attachmentId:$attachmentId)")
      }
  }(contexts.dbOperations)

  override def countAttachmentOfWiki(wikiId: WikiId)(implicit io: IOContext): Future[Int] = Future {
    PageAttachmentDao.countByPageId(wikiId.value)
  }(contexts.dbOperations)

  override def add(wikiAttachment: WikiAttachment, content: Option[Array[Byte]])
                  (implicit io: IOContext): Future[WikiAttachment] = Future {
    // The result is built from the record that create returns, not from the input, so callers
    // should use the returned attachment.
    PageAttachmentRecord.toWikiAttachment(
      PageAttachmentDao.create(pageId = wikiAttachment.wikiId.value,
        name = wikiAttachment.name,
        size = wikiAttachment.size,
        content = content,
        createdUserId = wikiAttachment.createdUserId.map(_.value),
        created = wikiAttachment.created,
        updatedUserId = wikiAttachment.updatedUserId.map(_.value),
        updated = wikiAttachment.updated))
  }(contexts.dbOperations)

  override def remove(wikiAttachmentId: WikiAttachmentId)
                     (implicit io: IOContext): Future[Unit] = Future {
    // Since the Future is typed Unit, whatever destroy returns is discarded.
    PageAttachmentDao.destroy(wikiAttachmentId.value)
  }(contexts.dbOperations)

  override def attachmentIdsOfIds(attachmentIds: Seq[WikiAttachmentId])
                                 (implicit io: IOContext): Future[List[WikiAttachmentId]] = Future {
    PageAttachmentDao.findIdsByIds(attachmentIds.map(_.value)).map(WikiAttachmentId(_))
  }(contexts.dbOperations)

}
