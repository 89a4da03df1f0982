/*
 * Reads, inserts, batch-inserts and deletes job_shared_file_updated rows, each call running in the
 * session withDBSession opens from the IOContext. find, create and destroy build their SQL with
 * the ScalikeJDBC query DSL over the record's column mapping. batchInsert instead writes raw SQL
 * with named placeholders.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import scalikejdbc._

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.JobSharedFileUpdatedRecord
import backlog.support.IOContext

object JobSharedFileUpdatedDao extends DaoOnJDBC {

  val jsfu = JobSharedFileUpdatedRecord.syntax("jsfu")

  val column = JobSharedFileUpdatedRecord.column

  def find(id: Long)(implicit io: IOContext): Option[JobSharedFileUpdatedRecord] = {
    withDBSession(io) { implicit s =>
      withSQL {
        select
          .from(JobSharedFileUpdatedRecord as jsfu)
          .where
          .eq(jsfu.field("id"), id)
      }.map(JobSharedFileUpdatedRecord(jsfu.resultName)).single.apply()
    }
  }

  def create(sharedFileId: Int, typeId: Short, created: ZonedDateTime)(
      implicit
      io: IOContext): JobSharedFileUpdatedRecord = {
    withDBSession(io) { s =>
      val generatedKey = withSQL {
        insert.into(JobSharedFileUpdatedRecord).columns(
          column.field("sharedFileId"),
          column.field("typeId"),
          column.field("created")
        ).values(
          sharedFileId,
          typeId,
          created
        )
      }.updateAndReturnGeneratedKey().apply()(s)

      JobSharedFileUpdatedRecord(
        id = generatedKey,
        sharedFileId = sharedFileId,
        typeId = typeId,
        created = created)
    }
  }

  def batchInsert(entities: Seq[JobSharedFileUpdatedRecord])(
      implicit
      io: IOContext): Seq[Int] = {
    withDBSession(io) { implicit s =>
      // Each entity becomes one parameter set whose keys must match the {name} placeholders below;
      // id is not inserted, and the field typeId binds to the TYPE column.
      val params: Seq[Seq[(Symbol, Any)]] = entities.map(entity =>
        Seq(
          'sharedFileId -> entity.sharedFileId,
          'type -> entity.typeId,
          'created -> entity.created))
      // batchByName runs the statement once per parameter set and returns one update count for
      // each.
      SQL("""insert into job_shared_file_updated(
        SHARED_FILE_ID,
        TYPE,
        CREATED
      ) values (
        {sharedFileId},
        {type},
        {created}
      )""").batchByName(params: _*).apply[Seq]()
    }
  }

  /**
   * Deletes by id alone, ignoring the entity's other fields; if no row has that id, nothing is
   * deleted.
   */
  def destroy(entity: JobSharedFileUpdatedRecord)(implicit io: IOContext): Unit = {
    withDBSession(io) { s =>
      withSQL {
        delete
          .from(JobSharedFileUpdatedRecord)
          .where
          .eq(column.field("id"), entity.id)
      }.update().apply()(s)
    }
  }

}
