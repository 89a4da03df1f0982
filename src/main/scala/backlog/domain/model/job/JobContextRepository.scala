/*
 * Persistence contract for a queued job's parameters: read them by queue entry id, or store them
 * with their creator and creation time.
 */
package backlog.domain.model.job

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId
import backlog.support.IOContext

import scala.concurrent.Future

trait JobContextRepository {

  def jobContextOfJobQueue(jobQueueId: JobQueueId)(implicit io: IOContext): Future[JobContext]

  def add(jobContext: JobContext, createdUserId: Option[UserId], created: ZonedDateTime)(implicit io: IOContext): Future[JobContext]
}
