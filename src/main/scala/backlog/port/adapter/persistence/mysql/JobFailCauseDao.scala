/*
 * Inserts one job failure cause row through ScalikeJDBC and returns it as a record. The insert
 * runs in the session that withDBSession opens from the IOContext, and the database-generated key
 * becomes the record's id.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import scalikejdbc._

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.JobFailCauseRecord
import backlog.support.IOContext

object JobFailCauseDao extends DaoOnJDBC {

  val jfc = JobFailCauseRecord.syntax("jfc")

  val column = JobFailCauseRecord.column

  def create(jobQueueId: Long, cause: Option[String] = None, createdUserId: Option[Int] = None,
      created: ZonedDateTime, updatedUserId: Option[Int] = None,
      updated: ZonedDateTime)(implicit io: IOContext): JobFailCauseRecord = {
    withDBSession(io) { s =>
      val generatedKey = withSQL {
        insert.into(JobFailCauseRecord).columns(
          column.field("jobQueueId"),
          column.field("cause"),
          column.field("createdUserId"),
          column.field("created"),
          column.field("updatedUserId"),
          column.field("updated")
        ).values(
          jobQueueId,
          cause,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      }.updateAndReturnGeneratedKey().apply()(s)

      // The record is built from the arguments rather than read back, so only id comes from the
      // database; values the database might change on insert would not show here.
      JobFailCauseRecord(
        id = generatedKey,
        jobQueueId = jobQueueId,
        cause = cause,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated)
    }
  }

}
