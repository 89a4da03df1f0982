/*
 * Adds and removes links between a wiki page and a shared file. Removal is keyed by the two ids
 * rather than by a link entity.
 */
package backlog.domain.model.wiki

import scala.concurrent.Future

import backlog.domain.model.sharedfile.SharedFileId
import backlog.support.IOContext

trait WikiSharedFileLinkRepository {

  def add(entity: WikiSharedFileLink)(implicit io: IOContext): Future[WikiSharedFileLink]

  def remove(wikiId: WikiId, sharedFileId: SharedFileId)(implicit io: IOContext): Future[Unit]
}
