/*
 * Loads and stores a job queue's context, which is a map of string parameters plus a map of binary
 * parameters, through two DAOs keyed by the job queue ID. Each method runs its whole body as one
 * Future on contexts.dbOperations. Reading rebuilds the context from the rows found for that ID.
 * Adding writes one row per map entry, with the same user and timestamp recorded as both creator
 * and updater.
 */
package backlog.port.adapter.persistence

import java.time.ZonedDateTime
import javax.inject.Inject

import backlog.domain.model.job._
import backlog.domain.model.space.UserId
import backlog.port.adapter.persistence.mysql.{JobBlobParameterDao, JobParameterDao}
import backlog.support.{Contexts, IOContext}

import scala.concurrent.Future

class JobContextRepositoryOnDB @Inject() (contexts: Contexts) extends JobContextRepository {

  /**
   * ジョブキューIDに合致するジョブコンテキストを返す。
   *
   * @param jobQueueId ジョブキューID
   * @return ジョブコンテキスト
   */
  override def jobContextOfJobQueue(jobQueueId: JobQueueId)(implicit io: IOContext): Future[JobContext] = Future {
    // If a name appears in more than one row, toMap keeps the last one, and an ID with no rows
    // yields an empty map rather than a failure.
    val parameters = JobParameterDao.findByJobQueueId(jobQueueId.value) map (param =>
      param.name -> param.value
    ) toMap
    val blobParameters: Map[String, Array[Byte]] = JobBlobParameterDao.findByJobQueueId(jobQueueId.value) map (param =>
      param.name -> param.data
    ) toMap

    new JobContext(jobQueueId, parameters, blobParameters)
  }(contexts.dbOperations)

  /**
   * ジョブコンテキストを追加する。
   */
  override def add(jobContext: JobContext, createdUserId: Option[UserId], created: ZonedDateTime)(implicit io: IOContext): Future[JobContext] = Future {
    // Rows are inserted one at a time, so a DAO error fails the Future after earlier rows may
    // already be written.
    jobContext.parameters.foreach(entry => JobParameterDao.create(jobQueueId = jobContext.jobQueueId.value,
      name = entry._1, value = entry._2,
      createdUserId = createdUserId.map(_.value), created = created, updatedUserId = createdUserId.map(_.value), updated = created))
    jobContext.blobParameters.foreach(entry => JobBlobParameterDao.create(jobQueueId = jobContext.jobQueueId.value,
      name = entry._1, data = entry._2,
      createdUserId = createdUserId.map(_.value), created = created, updatedUserId = createdUserId.map(_.value), updated = created))

    // The given context is returned unchanged, since no generated values are read back.
    jobContext
  }(contexts.dbOperations)

}
