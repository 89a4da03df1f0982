/*
 * Reads and writes wiki page history through PageHistoryDao. Each blocking DAO call runs inside a
 * Future on the dbOperations execution context taken from the injected Contexts. Wiki and user ids
 * are unwrapped to their raw values before reaching the DAO. Records coming back are turned into
 * WikiHistory with PageHistoryRecord.toWikiHistory.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.wiki.{WikiId, WikiHistory, WikiHistoryRepository}
import backlog.port.adapter.persistence.mysql.PageHistoryDao
import backlog.port.adapter.persistence.record.PageHistoryRecord
import backlog.support.{Contexts, IOContext, Pagination}

import scala.concurrent.Future

class WikiHistoryRepositoryOnDB @Inject() (contexts: Contexts) extends WikiHistoryRepository {

  override def allHistoryOfWiki(wikiId: WikiId, pagination: Pagination)(
    implicit io: IOContext): Future[List[WikiHistory]] =
    // Pagination goes straight to the DAO, so paging is left to the query, and each record found
    // is mapped to a WikiHistory.
    Future(
      PageHistoryDao.findByPageId(wikiId.value, pagination).map(PageHistoryRecord.toWikiHistory))(
      contexts.dbOperations)

  override def countOfWiki(wikiId: WikiId)(implicit io: IOContext): Future[Int] =
    Future(PageHistoryDao.countByPageId(wikiId.value))(contexts.dbOperations)

  override def add(wikiHistory: WikiHistory)(implicit io: IOContext): Future[WikiHistory] =
    // The result is rebuilt from the record that create returns, not from the input, so it
    // reflects what the DAO stored.
    Future(
      PageHistoryRecord.toWikiHistory(
        PageHistoryDao.create(
          pageId = wikiHistory.wikiId.value,
          version = wikiHistory.version,
          name = wikiHistory.name,
          content = wikiHistory.content,
          createdUserId = wikiHistory.createdUserId.map(_.value),
          created = wikiHistory.created,
          updatedUserId = wikiHistory.updatedUserId.map(_.value),
          updated = wikiHistory.updated
        )
      )
    )(contexts.dbOperations)

}
