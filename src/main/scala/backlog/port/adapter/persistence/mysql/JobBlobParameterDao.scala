/*
 * Reads, inserts and deletes job blob parameter rows (a name and byte data tied to a job queue id)
 * through scalikejdbc. Each call runs in a session that withDBSession obtains from the IOContext.
 * Lookups map rows back to records, while single inserts rebuild the record around the
 * database-generated id.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.JobBlobParameterRecord
import backlog.support.IOContext
import scalikejdbc._

object JobBlobParameterDao extends DaoOnJDBC {

  /**
   * jbp is the aliased syntax for the select, and column gives the unaliased column names for the
   * insert and delete.
   */
  val jbp = JobBlobParameterRecord.syntax("jbp")
  val column = JobBlobParameterRecord.column

  def findByJobQueueId(jobQueueId: Long)(implicit io: IOContext): List[JobBlobParameterRecord] = withDBSession(io) { implicit session =>
    withSQL {
      // Matches on jobQueueId only, with no ordering, so rows come back in database order; no
      // match yields an empty list.
      select.from(JobBlobParameterRecord as jbp).where.eq(jbp.field("jobQueueId"), jobQueueId)
    }.map(JobBlobParameterRecord(jbp.resultName))
      .list
      .apply()
  }

  def create(jobQueueId: Long, name: String, data: Array[Byte], createdUserId: Option[Int] = None, created: ZonedDateTime, updatedUserId: Option[Int] = None, updated: ZonedDateTime)(implicit io: IOContext): JobBlobParameterRecord =
    withDBSession(io) { session =>
      // The session is passed explicitly here because the closure parameter is not implicit.
      val generatedKey = withSQL {
        insert.into(JobBlobParameterRecord).columns(
          column.field("jobQueueId"),
          column.field("name"),
          column.field("data"),
          column.field("createdUserId"),
          column.field("created"),
          column.field("updatedUserId"),
          column.field("updated")
        ).values(jobQueueId, name, data, createdUserId, created, updatedUserId, updated)
      }.updateAndReturnGeneratedKey
        .apply()(session)
      // Echoes the arguments instead of re-reading the row, so any database-side defaults are not
      // reflected.
      JobBlobParameterRecord(id = generatedKey,
        jobQueueId = jobQueueId, name = name, data = data,
        createdUserId = createdUserId, created = created,
        updatedUserId = updatedUserId, updated = updated)
    }
  def batchInsert(entities: Seq[JobBlobParameterRecord])(implicit io: IOContext): Seq[Int] = withDBSession(io) { implicit session =>
    // These symbol keys must match the {placeholders} in the SQL below by name.
    val params: Seq[Seq[(Symbol, Any)]] = entities.map(entity =>
      Seq(
        'jobQueueId -> entity.jobQueueId,
        'name -> entity.name,
        'data -> entity.data,
        'createdUserId -> entity.createdUserId,
        'created -> entity.created,
        'updatedUserId -> entity.updatedUserId,
        'updated -> entity.updated)
    )
    // The id of each entity is ignored and the result holds one update count per entity.
    SQL("""insert into job_blob_parameter(
        JOB_QUEUE_ID,
        NAME,
        DATA,
        CREATED_USER_ID,
        CREATED,
        UPDATED_USER_ID,
        UPDATED
      ) values (
        {jobQueueId},
        {name},
        {data},
        {createdUserId},
        {created},
        {updatedUserId},
        {updated}
      )""").batchByName(params: _*).apply[Seq]()
  }
  /**
   * Only entity.id is used, and the update count is discarded, so a missing row is silently
   * ignored.
   */
  def destroy(entity: JobBlobParameterRecord)(implicit io: IOContext): Unit = withDBSession(io) { session =>
    withSQL {
      delete.from(JobBlobParameterRecord).where.eq(column.field("id"), entity.id)
    }.update.apply()(session)
  }

}
