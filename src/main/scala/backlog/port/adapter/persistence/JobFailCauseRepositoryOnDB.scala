/*
 * Inserts a job failure cause through JobFailCauseDao on contexts.dbOperations and returns the
 * same cause carrying the ID of the new row.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.job._
import backlog.port.adapter.persistence.mysql.JobFailCauseDao
import backlog.support.{Contexts, IOContext}

import scala.concurrent.Future

class JobFailCauseRepositoryOnDB @Inject() (contexts: Contexts) extends JobFailCauseRepository {

  /**
   * ジョブ失敗理由を追加する。
   */
  override def add(jobFailCause: JobFailCause)(implicit io: IOContext): Future[JobFailCause] = Future {
    // The cause is always passed wrapped in Some, so this method never stores an empty cause.
    val id = JobFailCauseDao.create(
      jobQueueId = jobFailCause.jobQueueId.value,
      cause = Some(jobFailCause.cause),
      createdUserId = jobFailCause.createdUserId.map(_.value),
      created = jobFailCause.created,
      updatedUserId = jobFailCause.updatedUserId.map(_.value),
      updated = jobFailCause.updated
    ).id
    // copy swaps in the generated row ID for whatever jobFailCauseId the input held and keeps all
    // other fields as given.
    jobFailCause.copy(jobFailCauseId = JobFailCauseId(id))
  }(contexts.dbOperations)

}
