/*
 * Maps rows of the job_parameter table to JobParameterRecord values with scalikejdbc; a query
 * selects through the companion's syntax provider and hands each row to apply, which reads every
 * column by its alias.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc._
import scalikejdbc.jsr310._

object JobParameterRecord extends SQLSyntaxSupport[JobParameterRecord] {

  override val tableName = "job_parameter"

  /**
   * Listing the columns here means scalikejdbc need not read them from database metadata.
   */
  override val columns = Seq("ID", "JOB_QUEUE_ID", "NAME", "VALUE", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID",
    "UPDATED")

  /**
   * Takes the syntax provider used in a select and reads through its result-name aliases.
   */
  def apply(jp: SyntaxProvider[JobParameterRecord])(rs: WrappedResultSet): JobParameterRecord = apply(jp.resultName)(rs)
  def apply(jp: ResultName[JobParameterRecord])(rs: WrappedResultSet): JobParameterRecord = new JobParameterRecord(
    id = rs.get(jp.id),
    jobQueueId = rs.get(jp.jobQueueId),
    name = rs.get(jp.name),
    value = rs.get(jp.value),
    createdUserId = rs.get(jp.createdUserId),
    created = rs.get(jp.created),
    updatedUserId = rs.get(jp.updatedUserId),
    updated = rs.get(jp.updated)
  )
}

/**
 * The user id fields are Options, so a NULL column reads as None.
 */
case class JobParameterRecord(
  id: Long,
  jobQueueId: Long,
  name: String,
  value: String,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
)
