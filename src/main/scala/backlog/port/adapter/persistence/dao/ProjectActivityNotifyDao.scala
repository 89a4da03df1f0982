/*
 * Reads and writes project activity notification rows through scalikejdbc, each method opening its
 * own session via withDBSession with the caller's IOContext. The aliases pan and pa name the
 * notification and activity tables in generated SQL, and findByReceiverId joins them to page one
 * receiver's notifications between exclusive id bounds. The two counting methods bound ids from
 * one side only. create returns a record built from its arguments plus the generated key, and save
 * writes back every field except the creation columns.
 */
package backlog.port.adapter.persistence.dao

import java.sql.{PreparedStatement, Timestamp}
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc._
import backlog.port.adapter.persistence.record._
import backlog.support.{IOContext, Order, Pagination}
import scalikejdbc._

/**
 * Common query functions for project activity notifications
 */
trait ProjectActivityNotifyDao extends DaoOnJDBC {
  val pan = ProjectActivityNotifyRecord.syntax("pan")
  val pa = ProjectActivityRecord.syntax("pa")
  val nr = NotifyResourceRecord.syntax("nr")
  val u = UserRecord.syntax("u")

  def find(id: Long)(implicit io: IOContext): Option[ProjectActivityNotifyRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(ProjectActivityNotifyRecord as pan).where.eq(pan.field("id"), id)
    }.map(ProjectActivityNotifyRecord(pan.resultName)).single().apply()
  }

  /**
   * Counts one receiver's notifications for one activity whose id is at or above minId. For
   * example, with ids 5, 7 and 9 and minId 7, the result is 2. A count query always yields one
   * row, so the get does not hit None.
   */
  def countGreaterEqualByProjectActivityId(projectActivityId: Long, receiverId: Int, minId: Long)(implicit io: IOContext): Int = withDBSession(io) {implicit session =>
    withSQL {
       select(sqls"count(id)").from(ProjectActivityNotifyRecord as pan).where
         .eq(pan.field("userId"), receiverId)
         .and.eq(pan.field("projectActivityId"), projectActivityId)
         .and.ge(pan.field("id"), minId)
     }.map(rs => rs.int(1)).single().apply().get
  }

  /**
   * Mirror of the method above with an inclusive upper bound: with ids 5, 7 and 9 and maxId 7, the
   * result is 2.
   */
  def countLessEqualByProjectActivityId(projectActivityId: Long, receiverId: Int, maxId: Long)(implicit io: IOContext): Int = withDBSession(io) {implicit session =>
    withSQL {
       select(sqls"count(id)").from(ProjectActivityNotifyRecord as pan).where
         .eq(pan.field("userId"), receiverId)
         .and.eq(pan.field("projectActivityId"), projectActivityId)
         .and.le(pan.field("id"), maxId)
     }.map(rs => rs.int(1)).single().apply().get
  }

  /**
   * Flags every notification of the user as read, whatever its project or activity, and returns
   * the number of rows the update reports.
   */
  def markAsRead(userId: Int)(implicit io: IOContext): Int = {
    val column = ProjectActivityNotifyRecord.column
    withDBSession(io) { implicit session =>
      withSQL {
        update(ProjectActivityNotifyRecord as pan)
          .set(column.field("alreadyRead") -> true)
          .where
            .eq(pan.field("userId"), userId)
      }.update().apply()
    }
  }

  def findByReceiverId(receiverId: Int, projectIds: Seq[Int], activityType: Seq[Int], pagination: Pagination)
                      (implicit io: IOContext): List[(ProjectActivityNotifyRecord, ProjectActivityRecord)] = withDBSession(io) { implicit session =>
    (projectIds, pagination.maxId, pagination.minId) match {
      // With no project ids the method returns an empty list without issuing a query.
      case (ids, _, _) if ids.isEmpty => List.empty
      // Contradictory bounds such as minId 10 with maxId 5 cannot match any row, so no query is
      // sent.
      case (_, Some(max), Some(min)) if min > max => List.empty
      case _ =>
        // The id follows created as a tie-breaker, so rows sharing a timestamp keep a fixed order
        // from page to page.
        val orderBy: List[SQLSyntax] = pagination.order match {
          case Order.Ascending  => List(pan.field("created").asc, pan.field("id").asc)
          case Order.Descending => List(pan.field("created").desc, pan.field("id").desc)
        }

        // Both bounds are exclusive: maxId 50 and minId 40 select ids 41 to 49, and a None bound
        // adds no condition. The WHERE tests on pa columns drop notifications that have no joined
        // activity. The limit comes from countOrLimit with 100 passed as its argument.
        withSQL {
          select
            .from(ProjectActivityNotifyRecord as pan)
            .append(sqls"use index (IX_USER_ID_CREATED)")
            .leftJoin(ProjectActivityRecord as pa).on(pan.field("projectActivityId"), pa.field("id"))
            .where
              .eq(pan.field("userId"), receiverId)
              .and.in(pa.field("activityType"), activityType)
              .and.in(pa.field("projectId"), projectIds)
              .and(pagination.maxId.map(id => sqls.lt(pan.field("id"), id)))
              .and(pagination.minId.map(id => sqls.gt(pan.field("id"), id)))
            .orderBy(orderBy: _*)
            .limit(pagination.countOrLimit(100))
        }.map { rs =>
          (ProjectActivityNotifyRecord(pan.resultName)(rs), ProjectActivityRecord(pa.resultName)(rs))
        }.list().apply()
    }
  }

  def create(projectActivityId: Long,
             userId: Int,
             reason: Option[Int],
             alreadyRead: Boolean,
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit io: IOContext): ProjectActivityNotifyRecord = { withDBSession(io) { implicit session =>
    val column = ProjectActivityNotifyRecord.column
    // The key the database generates for the inserted row becomes the id of the returned record.
    val generatedKey = withSQL {
      insert.into(ProjectActivityNotifyRecord).columns(
        column.field("projectActivityId"),
        column.field("userId"),
        column.field("reason"),
        column.field("alreadyRead"),
        column.field("createdUserId"),
        column.field("created"),
        column.field("updatedUserId"),
        column.field("updated")
      ).values(
          projectActivityId,
          userId,
          reason,
          alreadyRead,
          createdUserId,
          created,
          updatedUserId,
          updated
       )
    }.updateAndReturnGeneratedKey().apply()

    // The record is assembled from the arguments rather than read back, so it reflects exactly the
    // values passed in.
    ProjectActivityNotifyRecord(
      id = generatedKey,
      projectActivityId = projectActivityId,
      userId = userId,
      reason = reason,
      alreadyRead = alreadyRead,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated)
  }}

  /**
   * created and createdUserId are left as stored. updated is bound explicitly as a Timestamp built
   * from its instant.
   */
  def save(record: ProjectActivityNotifyRecord)(implicit io: IOContext): ProjectActivityNotifyRecord  = { withDBSession(io) { implicit session =>
    val column = ProjectActivityNotifyRecord.column
    withSQL {
      update(ProjectActivityNotifyRecord as pan)
        .set(
          column.field("id") -> record.id,
          column.field("projectActivityId") -> record.projectActivityId,
          column.field("userId") -> record.userId,
          column.field("reason") -> record.reason,
          column.field("alreadyRead") -> record.alreadyRead,
          column.field("updatedUserId") -> record.updatedUserId,
          // bind the timestamp as a java.sql.Timestamp
          column.field("updated").->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v =>
            (ps: PreparedStatement, idx: Int) => ps.setTimestamp(idx, Timestamp.from(v.toInstant))
          })
        ).where.eq(pan.field("id"), record.id)
    }.update().apply()
    // Returns the record it was given, whether or not a row with that id existed.
    record
  }}

  def destroy(id: Long)(implicit io: IOContext): Unit = { withDBSession(io) { implicit session =>
    val column = ProjectActivityNotifyRecord.column
    withSQL {
      delete.from(ProjectActivityNotifyRecord).where.eq(column.field("id"), id)
    }.update().apply()
  }}

  /**
   * Removes every row whose id appears in ids; duplicate ids in the sequence remove nothing extra.
   */
  def destroyByIds(ids: Seq[Long])(implicit io: IOContext): Unit = { withDBSession(io) { implicit session =>
    val column = ProjectActivityNotifyRecord.column
    withSQL {
      delete.from(ProjectActivityNotifyRecord).where.in(column.field("id"), ids)
    }.update().apply()
  }}

}
