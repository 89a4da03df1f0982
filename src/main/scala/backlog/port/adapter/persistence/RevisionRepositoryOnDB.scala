/*
 * Reads a repository's git revisions from the database. Each method runs its DAO query inside a
 * Future on the dbOperations executor and maps every record to a domain Revision.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.support.{Contexts, IOContext}

import backlog.domain.model.git._
import backlog.port.adapter.persistence.mysql._
import backlog.port.adapter.persistence.record._

import scala.concurrent.Future

class RevisionRepositoryOnDB @Inject()(contexts : Contexts) extends RevisionRepository {

  override def optLatestRevision(repositoryId: GitRepositoryId)(implicit io: IOContext): Future[Option[Revision]] = Future {
    // A missing record gives None, and an exception from the DAO fails the Future.
    RevisionDao.findLatestUpdated(repositoryId.value).map(RevisionRecord.toRevision)
  }(contexts.dbOperations)

  /**
   * The list is at most count long.
   */
  override def latestRevisions(repositoryId: GitRepositoryId, count: Int)(implicit io: IOContext): Future[List[Revision]] = Future {
    RevisionDao.findLatestUpdates(repositoryId.value, count).map(RevisionRecord.toRevision)
  }(contexts.dbOperations)

}
