/*
 * Reads, adds and deletes the tag links of a wiki page through PageTagLinkDao, with the wiki id
 * used as the page id. Each call runs in a Future on the dbOperations execution context.
 */
package backlog.port.adapter.persistence

import javax.inject._

import backlog.domain.model.wiki.TagLink
import backlog.domain.model.wiki.TagLinkRepository
import backlog.domain.model.wiki.WikiId
import backlog.port.adapter.persistence.mysql.PageTagLinkDao
import backlog.port.adapter.persistence.record.PageTagLinkRecord
import backlog.support.Contexts
import backlog.support.IOContext

import scala.concurrent.Future

class TagLinkRepositoryOnDB @Inject()(contexts: Contexts) extends TagLinkRepository {

  override def allTagLinkOfWiki(wikiId: WikiId)(implicit io: IOContext): Future[List[TagLink]] = {
    Future {
      PageTagLinkDao.findByPageId(wikiId.value).map(PageTagLinkRecord.toTagLink)
    }(contexts.dbOperations)
  }

  override def addTagLink(tagLink: TagLink)(implicit io: IOContext): Future[TagLink] = {
    Future {
      // displayOrder.get throws NoSuchElementException when the order is None, which fails the
      // returned Future and skips the insert.
      PageTagLinkRecord.toTagLink(PageTagLinkDao.create(tagLink.wikiId.value, tagLink.tagId.value, tagLink.displayOrder.get))
    }(contexts.dbOperations)
  }

  override def removeTagLinksOfWiki(wikiId: WikiId)(implicit io: IOContext): Future[Unit] = {
    Future {
      PageTagLinkDao.destroyByPageId(wikiId.value)
    }(contexts.dbOperations)
  }
}
