/*
 * Reads and writes project activity rows through scalikejdbc, running every method inside a
 * session that withDBSession opens from the implicit IOContext. The list queries filter by project
 * ids and activity types and page by id. Ids set the page bounds and created then id sets the
 * order. The write methods insert a row and return it with its generated key, overwrite a row by
 * id, or delete by id. Deletion by project removes rows in batches of a given size.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record._
import backlog.support.Order._
import backlog.support.{IOContext, Pagination}
import scalikejdbc._

object ProjectActivityDao extends DaoOnJDBC {

  /**
   * pa aliases the activity table for the selects and the update; p aliases the project table and
   * is used only in the subquery of destroyByProjectId.
   */
  val pa = ProjectActivityRecord.syntax("pa")
  val p  = ProjectRecord.syntax("p")

  /**
   * single() yields None when no row has this id.
   */
  def find(id: Long)(implicit io: IOContext): Option[ProjectActivityRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(ProjectActivityRecord as pa).where.eq(pa.field("id"), id)
    }.map(ProjectActivityRecord(pa.resultName)).single().apply()
  }

  def findByProjectIds(projectIds: Seq[Int],
                       activityTypes: Seq[Int],
                       pagination: Pagination)(implicit io: IOContext): List[ProjectActivityRecord] =
    withDBSession(io) { implicit session =>
      // An empty project or type list returns Nil without sending any query.
      if (projectIds.isEmpty || activityTypes.isEmpty) Nil
      else {
        // The row cap for this query goes through countOrLimit with 200; findByCreatedUserId
        // passes 100 instead.
        val limit = pagination.countOrLimit(200)
        // id breaks ties between rows with the same created value, so the order of a page stays
        // fixed.
        val orderBy = pagination.order match {
          case Ascending => List(pa.field("created").asc, pa.field("id").asc)
          case Descending => List(pa.field("created").desc, pa.field("id").desc)
        }
        withSQL {
          select.from(ProjectActivityRecord as pa)
            .where
            .in(pa.field("projectId"), projectIds)
            .and
            .in(pa.field("activityType"), activityTypes)
            .and(pagination.maxId.map(l => sqls.lt(pa.field("id"), l)))
            .and(pagination.minId.map(l => sqls.gt(pa.field("id"), l)))
            .orderBy(orderBy: _*)
            .limit(limit)
        }.map(ProjectActivityRecord(pa.resultName)).list().apply()
      }
    }
  /**
   * Wraps the single project in a list, so it gets the same empty-type check and the same cap of
   * 200.
   */
  def findByProjectId(projectId: Int,
                      activityTypes: Seq[Int],
                      pagination: Pagination)(implicit io: IOContext): List[ProjectActivityRecord] =
    findByProjectIds(List(projectId), activityTypes, pagination)

  /**
   * Works like findByProjectIds but also requires createdUserId to equal userId, and caps the
   * result through countOrLimit(100).
   */
  def findByCreatedUserId(userId: Int,
                          projectIds: Seq[Int],
                          activityTypes: Seq[Int],
                          pagination: Pagination)(implicit io: IOContext): List[ProjectActivityRecord] = withDBSession(io) { implicit session =>
    if (projectIds.isEmpty || activityTypes.isEmpty) Nil
    else {
      val limit = pagination.countOrLimit(100)
      val orderBy = pagination.order match {
        case Ascending => List(pa.field("created").asc, pa.field("id").asc)
        case Descending => List(pa.field("created").desc, pa.field("id").desc)
      }
      withSQL {
        select.from(ProjectActivityRecord as pa)
          .where
          .in(pa.field("projectId"), projectIds)
          .and
          .in(pa.field("activityType"), activityTypes)
          .and
          .eq(pa.field("createdUserId"), userId)
          .and(pagination.maxId.map(l => sqls.lt(pa.field("id"), l)))
          .and(pagination.minId.map(l => sqls.gt(pa.field("id"), l)))
          .orderBy(orderBy: _*)
          .limit(limit)
      }.map(ProjectActivityRecord(pa.resultName)).list().apply()
    }
  }

  /**
   * The returned record copies the arguments rather than reading the row back, so only id comes
   * from the database.
   */
  def create(projectId: Int,
             activityType: Int,
             contentJson: Option[String],
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit io: IOContext): ProjectActivityRecord =
    withDBSession(io) { implicit session =>
      val column = ProjectActivityRecord.column
      val generatedKey = withSQL {
        insert.into(ProjectActivityRecord).columns(
          column.field("projectId"),
          column.field("activityType"),
          column.field("contentJson"),
          column.field("createdUserId"),
          column.field("created"),
          column.field("updatedUserId"),
          column.field("updated")
        ).values(
          projectId,
          activityType,
          contentJson,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      }.updateAndReturnGeneratedKey().apply()

      ProjectActivityRecord(
        id = generatedKey,
        projectId = projectId,
        activityType = activityType,
        contentJson = contentJson,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated)
    }

  /**
   * Every column is set, id included (to its own value). Both timestamps are bound through
   * Timestamp.from(toInstant), which stores the instant and drops the zone. The input record is
   * returned even when no row matched.
   */
  def save(record: ProjectActivityRecord)(implicit io: IOContext): ProjectActivityRecord = withDBSession(io) { implicit session =>
    val column = ProjectActivityRecord.column
    withSQL {
      update(ProjectActivityRecord as pa).set(
        column.field("id") -> record.id,
        column.field("projectId") -> record.projectId,
        column.field("activityType") -> record.activityType,
        column.field("contentJson") -> record.contentJson,
        column.field("createdUserId") -> record.createdUserId,
        column.field("created").->(record.created)(ParameterBinderFactory[ZonedDateTime] { v =>
          (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant))
        }),
        column.field("updatedUserId") -> record.updatedUserId,
        column.field("updated").->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v =>
          (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant))
        })
      ).where.eq(column.field("id"), record.id)
    }.update().apply()
    record
  }

  /**
   * Deleting an id with no row affects nothing and raises no error.
   */
  def destroy(id: Long)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = ProjectActivityRecord.column
    withSQL {
      delete.from(ProjectActivityRecord).where.eq(column.field("id"), id)
    }.update().apply()
  }

  /**
   * Deletes at most limit rows for the project, and only when no project row with that id has
   * disabled = 0. It returns the count deleted. With limit 1000 and 2500 matching rows, repeated
   * calls return 1000, 1000, 500, then 0.
   */
  def destroyByProjectId(projectId: Int, limit: Int)(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    val column = ProjectActivityRecord.column
    withSQL {
      // deletes only while the project is not an enabled one
      delete
        .from(ProjectActivityRecord)
        .where
        .eq(column.field("projectId"), projectId)
        .and
        .notExists(
          select(sqls"1")
            .from(ProjectRecord as p)
            .where
            .eq(p.field("id"), column.field("projectId"))
            .and
            .eq(p.field("disabled"), 0)
        )
        .limit(limit)
    }.update().apply()
  }
}
