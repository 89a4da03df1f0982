package backlog.domain.model.job

import backlog.domain.model.issue.IssueId
import backlog.support.IOContext

import scala.concurrent.Future

trait IndexingJobQueueRepository {

  /** Whether an issue-indexing entry in status exists for issueId. */
  def exists(status: JobQueueStatus, issueId: IssueId)(implicit io: IOContext): Future[Boolean]
}
