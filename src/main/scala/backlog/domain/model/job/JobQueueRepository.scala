package backlog.domain.model.job

import java.time.ZonedDateTime

import backlog.support.IOContext

import scala.concurrent.Future

trait JobQueueRepository {

  /** At most limit entries of jobName in status, oldest update first; asUpdate locks them. */
  def allJobQueueOfNameAndStatus(jobName: String, status: JobQueueStatus, limit: Int, asUpdate: Boolean)(implicit io: IOContext): Future[List[JobQueue]]

  def add(jobQueue: JobQueue)(implicit io: IOContext): Future[JobQueue]

  def update(jobQueue: JobQueue)(implicit io: IOContext): Future[JobQueue]

  def removeExpiredJobQueues(status: JobQueueStatus, expire: ZonedDateTime)(implicit io: IOContext): Future[Unit]

  def countAllJobQueues()(implicit io: IOContext): Future[Long]
}
