/*
 * Reads and writes job queue rows with scalikejdbc, and each method runs its SQL inside the
 * session that withDBSession derives from the caller's IOContext. Callers fetch pending jobs by
 * name and status, insert new ones, rewrite or delete single rows by id, purge stale rows by
 * status and age, and count all rows. Selection with row locking only makes sense when the
 * IOContext carries a transaction that lasts past the select.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import scalikejdbc._
import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record._
import backlog.support.IOContext
import java.time.ZonedDateTime

object JobQueueDao extends DaoOnJDBC {
  /**
   * The alias "jq" qualifies the columns in the select queries, and jq.resultName maps result
   * columns back into JobQueueRecord.
   */
  val jq = JobQueueRecord.syntax("jq")
  
  /**
   * Returns at most num matching rows, the least recently updated first, so the longest-waiting
   * jobs come first.
   */
  def findByNameAndStatus(jobName: String, status: Int, num: Int, selectForUpdate: Boolean)
                         (implicit io: IOContext): List[JobQueueRecord] = {
    withDBSession(io) { implicit session =>
      // With selectForUpdate the query ends in FOR UPDATE, so the database locks the returned rows
      // against competing workers until the surrounding transaction ends. The two branches differ
      // only in that clause.
      if(selectForUpdate) {
        withSQL {
          select.from(JobQueueRecord as jq)
            .where.eq(jq.jobName, jobName).and.eq(jq.status, status).orderBy(jq.updated.asc).limit(num).forUpdate
        }.map(JobQueueRecord(jq.resultName)).list.apply()
      }
      else {
        withSQL {
          select.from(JobQueueRecord as jq)
            .where.eq(jq.jobName, jobName).and.eq(jq.status, status).orderBy(jq.updated.asc).limit(num)
        }.map(JobQueueRecord(jq.resultName)).list.apply()
      }
    }
  }
  
  def create(jobName: String, status: Int, started: Option[ZonedDateTime] = None, finished: Option[ZonedDateTime] = None,
             createdUserId: Option[Int] = None, created: ZonedDateTime, updatedUserId: Option[Int] = None,
             updated: ZonedDateTime)(implicit io: IOContext): JobQueueRecord = {
    withDBSession(io) { session =>
      val column = JobQueueRecord.column
      // The key generated by the database comes back from the insert without a second query.
      val generatedKey = withSQL {
        insert.into(JobQueueRecord).columns(
          column.jobName,
          column.status,
          column.started,
          column.finished,
          column.createdUserId,
          column.created,
          column.updatedUserId,
          column.updated
        ).values(
          jobName,
          status,
          started,
          finished,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      }.updateAndReturnGeneratedKey.apply()(session)
      
      // The returned record joins the generated id with the argument values as given, not values
      // read back from the table.
      JobQueueRecord(
        id = generatedKey,
        jobName = jobName,
        status = status,
        started = started,
        finished = finished,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }
  }
  
  def save(entity: JobQueueRecord)(implicit io: IOContext): JobQueueRecord = {
    withDBSession(io) { session =>
      val column = JobQueueRecord.column
      // ZonedDateTime values are bound as SQL timestamps
      withSQL {
        // Every column is rewritten by id, so the whole entity replaces the stored row. Binding
        // through the instant drops the zone, so 12:00+09:00 and 03:00Z store the same value.
        update(JobQueueRecord).set(
          column.id -> entity.id,
          column.jobName -> entity.jobName,
          column.status -> entity.status,
          column.started.->(entity.started)(ParameterBinderFactory.optionalParameterBinderFactory(
            ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant)) })),
          column.finished.->(entity.finished)(ParameterBinderFactory.optionalParameterBinderFactory(
            ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant)) })),
          column.createdUserId -> entity.createdUserId,
          column.created.->(entity.created)(
            ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant)) }),
          column.updatedUserId -> entity.updatedUserId,
          column.updated.->(entity.updated)(
            ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant)) })
        ).where.eq(column.id, entity.id)
      }.update.apply()(session)
      // The affected row count is discarded, so the same entity comes back even when no row had
      // that id.
      entity
    }
  }
  
  def destroy(entity: JobQueueRecord)(implicit io: IOContext): Unit = {
    withDBSession(io) { session =>
      val column = JobQueueRecord.column
      withSQL {
        delete.from(JobQueueRecord).where.eq(column.id, entity.id)
      }.update.apply()(session)
    }
  }
  
  def destroyExpiredJobQueues(status: Int, expire: ZonedDateTime)(implicit io: IOContext): Unit = {
    withDBSession(io) { session =>
      val column = JobQueueRecord.column
      withSQL {
        // Deletes rows in the given status whose updated time is strictly earlier than expire. A
        // row updated exactly at expire is kept.
        delete.from(JobQueueRecord).where.eq(column.status, status).and.lt(column.updated, expire)(
          ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant)) })
      }.update.apply()(session)
    }
  }
  
  def countAllJobQueues()(implicit io: IOContext): Long = {
    withDBSession(io) { implicit session =>
      withSQL {
        // count(*) without grouping always yields one row, so the get after single finds a value.
        select (sqls"count(*)").from(JobQueueRecord as jq)
      }.map(_.long(1)).single.apply().get
    }
  }
}
