/*
 * Asynchronous storage of a wiki page's saved versions: paged listing and count per page, and
 * adding one, each taking an implicit IOContext.
 */
package backlog.domain.model.wiki

import scala.concurrent.Future

import backlog.support.{ IOContext, Pagination }

trait WikiHistoryRepository {

  def allHistoryOfWiki(wikiId: WikiId, pagination: Pagination)(implicit io: IOContext): Future[List[WikiHistory]]

  def countOfWiki(wikiId: WikiId)(implicit io: IOContext): Future[Int]

  def add(wikiHistory: WikiHistory)(implicit io: IOContext): Future[WikiHistory]
}
