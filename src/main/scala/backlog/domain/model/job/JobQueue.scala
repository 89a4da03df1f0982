package backlog.domain.model.job

import java.time.{ Duration, ZonedDateTime }

import backlog.domain.model.space.UserId
import backlog.domain.model.time.Now

/**
 * One queued run of the job named jobName. It waits, is taken for processing, starts, and ends
 * either succeeded or failed; every step stamps `updated`.
 */
case class JobQueue(
    id: JobQueueId,
    jobName: String,
    status: JobQueueStatus,
    started: Option[ZonedDateTime],
    finished: Option[ZonedDateTime],
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
) {

  /** Taken from the waiting entries by a runner. */
  def processing: JobQueue = copy(status = JobQueueStatus.Processing, updated = Now.zonedDateTime)

  /** The job begins to run now. */
  def start: JobQueue = {
    val now = Now.zonedDateTime
    copy(status = JobQueueStatus.Processing, started = Some(now), updated = now)
  }

  def succeed: JobQueue = finish(JobQueueStatus.Success)

  def failed: JobQueue = finish(JobQueueStatus.Failure)

  /**
   * True when this entry is processing and more than timeoutMillis have passed since it started
   * (or, if it has not started yet, since it was taken for processing).
   */
  def isProcessingTimeout(timeoutMillis: Long): Boolean =
    status == JobQueueStatus.Processing &&
      Duration.between(started.getOrElse(updated), Now.zonedDateTime).toMillis > timeoutMillis

  private def finish(result: JobQueueStatus): JobQueue = {
    val now = Now.zonedDateTime
    copy(status = result, finished = Some(now), updated = now)
  }
}

object JobQueue {

  /** A waiting entry for jobName, created now; its id is assigned when it is stored. */
  def newJobQueue(jobName: String): JobQueue = {
    val now = Now.zonedDateTime
    JobQueue(JobQueueId(0L), jobName, JobQueueStatus.Waiting, None, None, None, now, None, now)
  }
}
