package backlog.domain.model.job

import java.io.{ PrintWriter, StringWriter }
import java.time.ZonedDateTime

import backlog.domain.model.space.UserId

/** Why a queued job failed: the stack trace of what it threw. */
case class JobFailCause(
    jobFailCauseId: JobFailCauseId,
    jobQueueId: JobQueueId,
    cause: String,
    createdUserId: Option[UserId],
    created: ZonedDateTime,
    updatedUserId: Option[UserId],
    updated: ZonedDateTime
)

object JobFailCause {

  /** A new cause for the entry jobQueueId, created now; its id is assigned when it is stored. */
  def apply(jobQueueId: JobQueueId, ex: Throwable): JobFailCause = {
    val trace = new StringWriter
    ex.printStackTrace(new PrintWriter(trace))
    val now = ZonedDateTime.now()
    JobFailCause(JobFailCauseId(0L), jobQueueId, trace.toString, None, now, None, now)
  }
}
