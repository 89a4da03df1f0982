/*
 * Reads, adds and clears the tag links of a wiki page; clearing removes every link of the page at
 * once.
 */
package backlog.domain.model.wiki

import scala.concurrent.Future

import backlog.support.IOContext

trait TagLinkRepository {

  def allTagLinkOfWiki(wikiId: WikiId)(implicit io: IOContext): Future[List[TagLink]]

  def addTagLink(tagLink: TagLink)(implicit io: IOContext): Future[TagLink]

  def removeTagLinksOfWiki(wikiId: WikiId)(implicit io: IOContext): Future[Unit]
}
