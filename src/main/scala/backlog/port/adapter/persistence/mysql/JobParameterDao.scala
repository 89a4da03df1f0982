/*
 * Reads and writes job parameter rows through scalikejdbc, with each method running its SQL inside
 * the session that withDBSession opens from the caller's IOContext. Rows map to and from
 * JobParameterRecord: reads filter by job queue id, create and batchInsert add rows and let the
 * database assign ids, and save and destroy address one row by its id.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record._
import backlog.support.IOContext
import scalikejdbc._

import java.time.ZonedDateTime

object JobParameterDao extends DaoOnJDBC {

  /**
   * The "jp" alias names the table in the select, and resultName maps the aliased columns back
   * into records.
   */
  val jp = JobParameterRecord.syntax("jp")

  /**
   * Returns every parameter row of the given job queue, or an empty list when it has none.
   */
  def findByJobQueueId(jobQueueId: Long)(implicit io: IOContext): List[JobParameterRecord] = withDBSession(io) {
    implicit session =>
      withSQL {
        select
          .from(JobParameterRecord as jp)
          .where
          .eq(jp.field("jobQueueId"), jobQueueId)
      }
        .map(JobParameterRecord(jp.resultName)).list()
        .apply()
  }

  def create(
    jobQueueId:    Long,
    name:          String,
    value:         String,
    createdUserId: Option[Int] = None,
    created:       ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated:       ZonedDateTime
  )(implicit io: IOContext): JobParameterRecord = withDBSession(io) {
    implicit session =>
      {
        val column = JobParameterRecord.column

        // The id column is left out of the insert, so the key the database generates is read back
        // and becomes the id of the returned record.
        val generatedKey = withSQL {
          insert
            .into(JobParameterRecord)
            .columns(
              column.field("jobQueueId"),
              column.field("name"),
              column.field("value"),
              column.field("createdUserId"),
              column.field("created"),
              column.field("updatedUserId"),
              column.field("updated")
            ).values(
              jobQueueId,
              name,
              value,
              createdUserId,
              created,
              updatedUserId,
              updated
            )
        }.updateAndReturnGeneratedKey().apply()
        JobParameterRecord(
          id = generatedKey,
          jobQueueId = jobQueueId,
          name = name,
          value = value,
          createdUserId = createdUserId,
          created = created,
          updatedUserId = updatedUserId,
          updated = updated
        )
      }
  }

  def batchInsert(entities: Seq[JobParameterRecord])(implicit io: IOContext): Seq[Int] = withDBSession(io) {
    implicit session =>
      // Each entity becomes one set of named values whose symbols must match the {placeholders} in
      // the SQL below; id is not bound, so new ids come from the database.
      val params: Seq[Seq[(Symbol, Any)]] = entities.map(entity =>
        Seq(
          'jobQueueId -> entity.jobQueueId,
          'name -> entity.name,
          'value -> entity.value,
          'createdUserId -> entity.createdUserId,
          'created -> entity.created,
          'updatedUserId -> entity.updatedUserId,
          'updated -> entity.updated
        ))
      // Runs all rows as one JDBC batch and returns one update count per entity, in input order.
      SQL("""insert into job_parameter(
        JOB_QUEUE_ID,
        NAME,
        VALUE,
        CREATED_USER_ID,
        CREATED,
        UPDATED_USER_ID,
        UPDATED
      ) values (
        {jobQueueId},
        {name},
        {value},
        {createdUserId},
        {created},
        {updatedUserId},
        {updated}
      )""").batchByName(params: _*).apply[Seq]()
  }

  /**
   * Overwrites every column of the row whose id matches entity.id and returns the entity it was
   * given; the update count is not checked, so an unmatched id changes nothing and raises no
   * error.
   */
  def save(entity: JobParameterRecord)(implicit io: IOContext): JobParameterRecord = withDBSession(io) {
    implicit session =>
      val column = JobParameterRecord.column
      withSQL {
        update(JobParameterRecord)
          .set(
            column.field("id") -> entity.id,
            column.field("jobQueueId") -> entity.jobQueueId,
            column.field("name") -> entity.name,
            column.field("value") -> entity.value,
            column.field("createdUserId") -> entity.createdUserId,
            // ZonedDateTime values are bound as JDBC timestamps
            column.field("created").->(entity.created)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
              // The instant is kept, so a time of 10:00 at +09:00 is bound as the same moment as
              // 01:00 UTC.
              ps.setTimestamp(idx, Timestamp.from(v.toInstant))
            }),
            column.field("updatedUserId") -> entity.updatedUserId,
            column.field("updated").->(entity.updated)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
              ps.setTimestamp(idx, Timestamp.from(v.toInstant))
            })
          ).where
          .eq(column.field("id"), entity.id)
      }.update().apply()
      entity
  }

  def destroy(entity: JobParameterRecord)(implicit io: IOContext): Unit = withDBSession(io) {
    implicit session =>
      val column = JobParameterRecord.column
      // Deletes only the row with the entity's id; the number of deleted rows is discarded.
      withSQL { delete.from(JobParameterRecord).where.eq(column.field("id"), entity.id) }.update().apply()
  }

}
