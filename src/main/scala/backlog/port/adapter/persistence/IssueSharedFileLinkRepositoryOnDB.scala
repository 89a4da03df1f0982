/*
 * Saves and deletes links between an issue and a shared file through IssueSharedFileLinkDao, each
 * DAO call running in a Future on contexts.dbOperations.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import scala.concurrent.Future

import backlog.domain.model.issue.{ IssueId, IssueSharedFileLink, IssueSharedFileLinkRepository }
import backlog.domain.model.sharedfile.SharedFileId
import backlog.port.adapter.persistence.mysql.IssueSharedFileLinkDao
import backlog.support.{ Contexts, IOContext }

class IssueSharedFileLinkRepositoryOnDB @Inject() (
    contexts: Contexts
) extends IssueSharedFileLinkRepository {

  override def add(issueSharedFileLink: IssueSharedFileLink)(implicit io: IOContext): Future[IssueSharedFileLink] = Future {
    IssueSharedFileLinkDao.create(
      issueSharedFileLink.issueId.value,
      issueSharedFileLink.sharedFileId.value,
      issueSharedFileLink.createdUserId.map(_.value),
      issueSharedFileLink.created,
      issueSharedFileLink.updatedUserId.map(_.value),
      issueSharedFileLink.updated
    )
    // The input is returned unchanged, and whatever create yields is discarded, so no generated
    // value reaches the caller.
    issueSharedFileLink
  }(contexts.dbOperations)

  /**
   * A link is addressed by its issue id and shared file id pair, so removal needs no separate key.
   */
  override def remove(issueId: IssueId, sharedFileId: SharedFileId)(implicit io: IOContext): Future[Unit] = Future {
    IssueSharedFileLinkDao.destroy(issueId.value, sharedFileId.value)
  }(contexts.dbOperations)
}
