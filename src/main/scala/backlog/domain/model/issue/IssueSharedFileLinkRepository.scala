/*
 * Persistence contract for issue-to-shared-file links: store a new link, or delete one by its
 * issue and shared file ids.
 */
package backlog.domain.model.issue

import backlog.domain.model.sharedfile.SharedFileId
import backlog.support.IOContext

import scala.concurrent.Future

trait IssueSharedFileLinkRepository {
  def add(issueSharedFileLink: IssueSharedFileLink)(implicit io: IOContext): Future[IssueSharedFileLink]
  def remove(issueId: IssueId, sharedFileId: SharedFileId)(implicit io: IOContext): Future[Unit]
}
