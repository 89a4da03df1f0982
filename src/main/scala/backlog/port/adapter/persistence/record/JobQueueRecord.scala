/*
 * Maps rows of the job_queue table to a flat record of raw column values and converts that record
 * to and from the domain JobQueue. A query reads a row through apply, toJobQueue wraps the id,
 * status and user ids in domain types, and toRecord unwraps them for writing.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime
import scalikejdbc._
import scalikejdbc.jsr310._
import backlog.domain.model.job.JobQueue
import backlog.domain.model.job.JobQueueId
import backlog.domain.model.job.JobQueueStatus
import backlog.domain.model.space.UserId

/**
 * started, finished and both user ids are Options and are read with the Opt getters; the other
 * fields are always read.
 */
case class JobQueueRecord(
    id: Long,
    jobName: String,
    status: Int,
    started: Option[ZonedDateTime] = None,
    finished: Option[ZonedDateTime] = None,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime)

object JobQueueRecord extends SQLSyntaxSupport[JobQueueRecord] {
  override val tableName = "job_queue"
  /**
   * With the column list given here, scalikejdbc does not need table metadata to learn the column
   * names.
   */
  override val columns   = Seq("ID", "JOB_NAME", "STATUS", "STARTED", "FINISHED", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Passes the provider's resultName to the overload below, so both read columns the same way.
   */
  def apply(w: SyntaxProvider[JobQueueRecord])(rs: WrappedResultSet): JobQueueRecord = apply(w.resultName)(rs)
  /**
   * Each field is read through its aliased result name, so the query must have selected this
   * table's columns with the same alias.
   */
  def apply(jq: ResultName[JobQueueRecord])(rs: WrappedResultSet): JobQueueRecord = new JobQueueRecord(
    id = rs.long(jq.field("id")),
    jobName = rs.string(jq.field("jobName")),
    status = rs.int(jq.field("status")),
    started = rs.zonedDateTimeOpt(jq.field("started")),
    finished = rs.zonedDateTimeOpt(jq.field("finished")),
    createdUserId = rs.intOpt(jq.field("createdUserId")),
    created = rs.zonedDateTime(jq.field("created")),
    updatedUserId = rs.intOpt(jq.field("updatedUserId")),
    updated = rs.zonedDateTime(jq.field("updated"))
  )

  /**
   * The stored integer status is passed to JobQueueStatus, and a user id is wrapped in UserId only
   * when present.
   */
  def toJobQueue(record: JobQueueRecord): JobQueue = JobQueue(
    id = JobQueueId(record.id),
    jobName = record.jobName,
    status = JobQueueStatus(record.status),
    started = record.started,
    finished = record.finished,
    createdUserId = record.createdUserId.map(UserId(_)),
    created = record.created,
    updatedUserId = record.updatedUserId.map(UserId(_)),
    updated = record.updated
  )

  /**
   * Writes status as its id and unwraps each UserId to its value.
   */
  def toRecord(jobQueue: JobQueue): JobQueueRecord = JobQueueRecord(
    id = jobQueue.id.value,
    jobName = jobQueue.jobName,
    status = jobQueue.status.id,
    started = jobQueue.started,
    finished = jobQueue.finished,
    createdUserId = jobQueue.createdUserId.map(_.value),
    created = jobQueue.created,
    updatedUserId = jobQueue.updatedUserId.map(_.value),
    updated = jobQueue.updated
  )
}
