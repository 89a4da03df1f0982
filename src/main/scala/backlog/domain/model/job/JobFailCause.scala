package backlog.domain.model.job

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId
import backlog.domain.model.time.Now
import org.apache.commons.lang3.exception.ExceptionUtils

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
    val now = Now.zonedDateTime
    JobFailCause(JobFailCauseId(0L), jobQueueId, ExceptionUtils.getStackTrace(ex), None, now, None, now)
  }
}
