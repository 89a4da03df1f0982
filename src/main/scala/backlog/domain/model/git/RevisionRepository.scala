package backlog.domain.model.git

import scala.concurrent.Future

import backlog.domain.model.subversion.SubversionRepositoryId
import backlog.support.IOContext

trait RevisionRepository {

  def optLatestRevision(repositoryId: GitRepositoryId)(implicit io: IOContext): Future[Option[Revision]]

  def latestRevisions(repositoryId: SubversionRepositoryId, count: Int)(implicit io: IOContext): Future[List[Revision]]
}
