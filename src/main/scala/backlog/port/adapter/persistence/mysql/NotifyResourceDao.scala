/*
 * Reads and writes notify resource rows through scalikejdbc, with each method opening its own
 * session via withDBSession and the caller's IOContext. Rows link to project activity
 * notifications through projectActivityNotifyId. The receiver-scoped lookups join the notification
 * table on that key and filter by its userId. The nr and pan aliases are shared by every query, so
 * columns in select, where and result mapping come from the same syntax objects. Writes return
 * records built from arguments or passed in, rather than re-reading the row.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.support.IOContext
import backlog.port.adapter.persistence.record._

import scalikejdbc._

object NotifyResourceDao extends DaoOnJDBC {

  /**
   * Alias syntax used both to qualify columns in SQL and, through resultName, to read them back
   * from result sets.
   */
  val nr = NotifyResourceRecord.syntax("nr")
  val pan = ProjectActivityNotifyRecord.syntax("pan")

  /**
   * single() yields None when no row has the id, and scalikejdbc throws if more than one row
   * matches.
   */
  def find(id: Long)(implicit io: IOContext): Option[NotifyResourceRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(NotifyResourceRecord as nr)
        .where
        .eq(nr.field("id"), id)
    }.map(NotifyResourceRecord(nr.resultName)).single().apply()
  }

  /**
   * This lookup is not scoped to a receiver, and if several resources share one notification,
   * single() throws rather than picking one.
   */
  def findByProjectActivityNotifyId(projectActivityNotifyId: Long)(implicit io: IOContext): Option[NotifyResourceRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(NotifyResourceRecord as nr)
        .where
        .eq(nr.field("projectActivityNotifyId"), projectActivityNotifyId)
    }.map(NotifyResourceRecord(nr.resultName)).single().apply()
  }

  /**
   * Returns the resource only when notification projectActivityNotifyId belongs to receiverId; for
   * example, notification 7 owned by user 3 gives nothing for receiverId 4.
   */
  def findByProjectActivityNotifyId(receiverId: Int, projectActivityNotifyId: Long)(implicit io: IOContext): Option[NotifyResourceRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(ProjectActivityNotifyRecord as pan)
        .leftJoin(NotifyResourceRecord as nr)
        .on(pan.field("id"), nr.field("projectActivityNotifyId"))
        .where
        .eq(pan.field("id"), projectActivityNotifyId)
        .and
        .eq(pan.field("userId"), receiverId)
    }.map(NotifyResourceRecord(nr.resultName)).single().apply()
  }

  /**
   * Matches resource exactly and keeps only notifications whose userId is receiverId, so the same
   * resource string under another user is ignored.
   */
  def findByResource(receiverId: Int, resource: String)(implicit io: IOContext): Option[NotifyResourceRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(ProjectActivityNotifyRecord as pan)
        .leftJoin(NotifyResourceRecord as nr)
        .on(pan.field("id"), nr.field("projectActivityNotifyId"))
        .where
        .eq(nr.field("resource"), resource)
        .and
        .eq(pan.field("userId"), receiverId)
    }.map(NotifyResourceRecord(nr.resultName)).single().apply()
  }

  /**
   * Uses LIKE, so % and _ in resource act as wildcards; the result is empty when nothing matches
   * and has one id per matching row, duplicates included.
   */
  def findProjectActivityNotifyIdsByResource(resource: String)(implicit io: IOContext): List[Long] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(NotifyResourceRecord as nr)
        .where
        .like(nr.field("resource"), resource)
    }.map(_.long(nr.resultName.field("projectActivityNotifyId"))).list().apply()
  }

  /**
   * Returns the number of rows updated, which is 0 when the id does not exist.
   */
  def markAsRead(resourceId: Long)(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    val column = NotifyResourceRecord.column
    withSQL {
      update(NotifyResourceRecord as nr)
        .set(column.field("alreadyRead") -> true)
        .where
        .eq(column.field("id"), resourceId)
    }.update().apply()
  }

  /**
   * The id comes from the database's generated key, and the other fields of the returned record
   * echo the arguments as given.
   */
  def create(
    projectActivityNotifyId: Long,
    resource: String,
    alreadyRead: Boolean,
    createdUserId: Option[Int],
    created: ZonedDateTime,
    updatedUserId: Option[Int],
    updated: ZonedDateTime
  )(implicit io: IOContext): NotifyResourceRecord = withDBSession(io) { implicit session =>
    val column = NotifyResourceRecord.column
    val generatedKey = withSQL {
      insert
        .into(NotifyResourceRecord)
        .columns(
          column.field("projectActivityNotifyId"),
          column.field("resource"),
          column.field("alreadyRead"),
          column.field("createdUserId"),
          column.field("created"),
          column.field("updatedUserId"),
          column.field("updated")
        )
        .values(
          projectActivityNotifyId,
          resource,
          alreadyRead,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.updateAndReturnGeneratedKey().apply()
    NotifyResourceRecord(
      id = generatedKey,
      projectActivityNotifyId = projectActivityNotifyId,
      resource = resource,
      alreadyRead = alreadyRead,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated
    )
  }

  /**
   * Overwrites every column except createdUserId and created for the row with record.id, and
   * returns the input record unchanged even when no row matched.
   */
  def save(record: NotifyResourceRecord)(implicit io: IOContext): NotifyResourceRecord = withDBSession(io) { implicit session =>
    val column = NotifyResourceRecord.column
    withSQL {
      update(NotifyResourceRecord as nr)
        .set(
          column.field("id") -> record.id,
          column.field("projectActivityNotifyId") -> record.projectActivityNotifyId,
          column.field("resource") -> record.resource,
          column.field("alreadyRead") -> record.alreadyRead,
          column.field("updatedUserId") -> record.updatedUserId,
          // binds the ZonedDateTime as a SQL timestamp
          column.field("updated").->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v =>
            (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant))
          })
        )
        .where
        .eq(column.field("id"), record.id)
    }.update().apply()
    record
  }

  /**
   * Deleting a missing id is not an error, and the affected-row count is discarded.
   */
  def destroy(id: Long)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = NotifyResourceRecord.column
    withSQL {
      delete
        .from(NotifyResourceRecord)
        .where
        .eq(column.field("id"), id)
    }.update().apply()
  }

}
