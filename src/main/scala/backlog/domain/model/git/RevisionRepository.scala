/*
 * Declares reads of the commits recorded for a git repository: the latest one as an Option, or
 * several at once.
 */
package backlog.domain.model.git

import scala.concurrent.Future

import backlog.support.IOContext

trait RevisionRepository {

  def optLatestRevision(repositoryId: GitRepositoryId)(implicit io: IOContext): Future[Option[Revision]]

  def latestRevisions(repositoryId: GitRepositoryId, count: Int)(implicit io: IOContext): Future[List[Revision]]
}
