/*
 * Serves the job queue repository from MySQL by handing each operation to JobQueueDao and
 * converting between rows and JobQueue values through JobQueueRecord. Every method wraps its DAO
 * call in a Future run on the dbOperations execution context from Contexts, so blocking database
 * work runs there rather than on the caller's thread.
 */
package backlog
package port.adapter.persistence

import java.time.ZonedDateTime
import javax.inject.Inject

import backlog.domain.model.job.{JobQueue, JobQueueId, JobQueueRepository, JobQueueStatus}
import backlog.port.adapter.persistence.mysql.JobQueueDao
import backlog.port.adapter.persistence.record.JobQueueRecord
import backlog.support.{Contexts, IOContext}

import scala.concurrent.Future

/**
 * ジョブキューのリポジトリ実装(DB)
 */
class JobQueueRepositoryOnDB @Inject()(contexts: Contexts) extends JobQueueRepository {

  /**
   * The status goes to the DAO as its id, and num and selectForUpdate are passed on unchanged;
   * each returned record becomes a JobQueue.
   */
  override def allJobQueueOfNameAndStatus(jobName: String, status: JobQueueStatus, num: Int, selectForUpdate: Boolean)(
      implicit io: IOContext
  ): Future[List[JobQueue]] =
    Future(
      JobQueueDao.findByNameAndStatus(jobName, status.id, num, selectForUpdate).map(JobQueueRecord.toJobQueue)
    )(contexts.dbOperations)
  // ジョブキュー追加
  override def add(jobQueue: JobQueue)(implicit io: IOContext): Future[JobQueue] = Future {
    // Any id already set on the incoming jobQueue is not sent; the id comes from the row the DAO
    // creates.
    val id = JobQueueDao
      .create(
        jobName = jobQueue.jobName,
        status = jobQueue.status.id,
        started = jobQueue.started,
        finished = jobQueue.finished,
        createdUserId = jobQueue.createdUserId.map(_.value),
        created = jobQueue.created,
        updatedUserId = jobQueue.updatedUserId.map(_.value),
        updated = jobQueue.updated
      )
      .id
    // The result is a copy of the input carrying the new id, so the caller's original instance
    // keeps its old id.
    jobQueue.copy(id = JobQueueId(id))
  }(contexts.dbOperations)

  // ジョブキュー更新
  override def update(jobQueue: JobQueue)(implicit io: IOContext): Future[JobQueue] = Future {
    // Whatever save returns is discarded.
    JobQueueDao.save(JobQueueRecord.toRecord(jobQueue))
    // The input is returned unchanged, so values the database itself sets are not reflected back.
    jobQueue
  }(contexts.dbOperations)

  override def removeExpiredJobQueues(status: JobQueueStatus, expire: ZonedDateTime)(
      implicit io: IOContext
  ): Future[Unit] =
    // Only the status id and the expire time reach the DAO, which decides which rows count as
    // expired.
    Future(JobQueueDao.destroyExpiredJobQueues(status.id, expire))(contexts.dbOperations)

  override def countAllJobQueues()(implicit io: IOContext): Future[Long] =
    Future(JobQueueDao.countAllJobQueues())(contexts.dbOperations)

}
