/*
 * Maps rows of the job_fail_cause table to the immutable JobFailCauseRecord through scalikejdbc's
 * SQLSyntaxSupport, so queries can alias the table and read each row back with the apply
 * factories.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc._
import scalikejdbc.jsr310._

object JobFailCauseRecord extends SQLSyntaxSupport[JobFailCauseRecord] {
  override val tableName = "job_fail_cause"
  /**
   * Listing columns here means scalikejdbc does not read them from database metadata; each field
   * name must match one of these columns.
   */
  override val columns = Seq("ID", "JOB_QUEUE_ID", "CAUSE", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Delegates to the ResultName overload using the alias's result names, so both factories read
   * columns identically.
   */
  def apply(jfc: SyntaxProvider[JobFailCauseRecord])(rs: WrappedResultSet): JobFailCauseRecord = apply(jfc.resultName)(rs)

  /**
   * Null cause or user-id columns become None; created and updated have no Option, so they must be
   * non-null.
   */
  def apply(jfc: ResultName[JobFailCauseRecord])(rs: WrappedResultSet): JobFailCauseRecord = new JobFailCauseRecord(
    id = rs.get(jfc.id),
    jobQueueId = rs.get(jfc.jobQueueId),
    cause = rs.get(jfc.cause),
    createdUserId = rs.get(jfc.createdUserId),
    created = rs.get(jfc.created),
    updatedUserId = rs.get(jfc.updatedUserId),
    updated = rs.get(jfc.updated)
  )
}

case class JobFailCauseRecord(
  id: Long,
  jobQueueId: Long,
  cause: Option[String] = None,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
)
