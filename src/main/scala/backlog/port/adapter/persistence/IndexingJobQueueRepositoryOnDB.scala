/*
 * Answers whether the indexing job queue holds an entry for an issue in a given status, by
 * counting matching rows on the DB execution context.
 */
package backlog
package port.adapter.persistence

import javax.inject._
import scala.concurrent.Future
import support._
import domain.model.issue.IssueId
import domain.model.job.{IndexingJobQueueRepository, JobQueueStatus}
import port.adapter.persistence.mysql._

class IndexingJobQueueRepositoryOnDB @Inject()(contexts: Contexts)
    extends IndexingJobQueueRepository {

  override def exists(status: JobQueueStatus, issueId: IssueId)(implicit io: IOContext): Future[Boolean] = Future {
    // The status is matched by its id and the issue id as a string. A count of 0 gives false, and
    // 1 or more gives true.
    IndexingJobQueueDao.count(status = status.id, issueIdValue = issueId.value.toString) > 0
  }(contexts.dbOperations)

}
