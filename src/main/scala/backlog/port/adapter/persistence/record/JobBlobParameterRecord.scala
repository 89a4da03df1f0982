/*
 * Maps rows of the job_blob_parameter table to an immutable record holding a named byte blob tied
 * to a job queue id; the companion builds records from query results through scalikejdbc aliases,
 * and the jsr310 import lets it read ZonedDateTime values.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime
import scalikejdbc._
import scalikejdbc.jsr310._

case class JobBlobParameterRecord(
                                id: Long,
                           jobQueueId: Long,
                                 name: String,
                                 data: Array[Byte],
                        createdUserId: Option[Int] = None,
                              created: ZonedDateTime,
                        updatedUserId: Option[Int] = None,
                              updated: ZonedDateTime
                              ) {

}

object JobBlobParameterRecord extends SQLSyntaxSupport[JobBlobParameterRecord] {

  override val tableName = "job_blob_parameter"

  /**
   * Listing columns explicitly spares scalikejdbc reading table metadata from the database, and
   * each field read in apply must resolve to one of these.
   */
  override val columns = Seq("ID", "JOB_QUEUE_ID", "NAME", "DATA", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Takes the alias's result names and delegates, so both overloads read rows identically.
   */
  def apply(jbp: SyntaxProvider[JobBlobParameterRecord])(rs: WrappedResultSet): JobBlobParameterRecord = apply(jbp.resultName)(rs)

  /**
   * The optional user ids come back as None when their column is NULL.
   */
  def apply(jbp: ResultName[JobBlobParameterRecord])(rs: WrappedResultSet): JobBlobParameterRecord = new JobBlobParameterRecord(
    id = rs.get(jbp.field("id")),
    jobQueueId = rs.get(jbp.field("jobQueueId")),
    name = rs.get(jbp.field("name")),
    data = rs.get(jbp.field("data")),
    createdUserId = rs.get(jbp.field("createdUserId")),
    created = rs.get(jbp.field("created")),
    updatedUserId = rs.get(jbp.field("updatedUserId")),
    updated = rs.get(jbp.field("updated"))
  )
}
