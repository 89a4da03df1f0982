package backlog.application.job

import backlog.domain.model.job.JobContext

import scala.concurrent.Future

/**
 * A background job run by JobService.run: at most `permits` of its queued entries are processed
 * at once, and an entry processing longer than `processingTimeoutMillis` is failed.
 */
trait Job {

  /** The job name its queue entries are stored under. */
  def name: String

  def permits: Int

  def processingTimeoutMillis: Long

  /** Runs one queued entry with its context; the entry fails if the future does. */
  def execute(context: JobContext): Future[Unit]
}
