/*
 * Persistence contract for job failure records; this trait only adds them.
 */
package backlog.domain.model.job

import backlog.support.IOContext

import scala.concurrent.Future

trait JobFailCauseRepository {

  def add(jobFailCause: JobFailCause)(implicit io: IOContext): Future[JobFailCause]
}
