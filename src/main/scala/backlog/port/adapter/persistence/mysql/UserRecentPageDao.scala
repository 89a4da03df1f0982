/*
 * Stores and reads each user's recently visited pages with scalikejdbc, and every method runs
 * inside the session that withDBSession opens for the given IOContext. The listing query joins
 * projects to hide disabled ones and pages by creation time. create inserts a row and returns the
 * record built from its arguments. The two destroy overloads delete rows by key, and
 * deleteNotProjectUser deletes a project's rows for users who are no longer members, whether
 * directly or through a party.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.PreparedStatement
import java.sql.Timestamp.from
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record._
import backlog.support.{ IOContext, Order, OffsetPagination }
import scalikejdbc._

object UserRecentPageDao extends DaoOnJDBC {

  val urp = UserRecentPageRecord.syntax("urp")
  val p = ProjectRecord.syntax("p")

  val pu = ProjectUserRecord.syntax("pu")
  val pp = ProjectPartyRecord.syntax("pp")
  val pau = PartyUserRecord.syntax("pau")

  def findByUserId(userId: Int, pagination: OffsetPagination)(implicit io: IOContext): List[UserRecentPageRecord] =
    withDBSession(io) { implicit session: DBSession =>
      withSQL[UserRecentPageRecord] {
        // A page whose project row is missing gets a null disabled column, which fails
        // eq(p.disabled, 0), so only pages of existing enabled projects come back.
        select(urp.resultAll).from(UserRecentPageRecord as urp)
          .leftJoin(ProjectRecord as p).on(urp.projectId, p.id)
          .where.eq(urp.userId, userId)
          .and.eq(p.disabled, 0)
          .orderBy {
            // Sort direction comes from the pagination; for example, a limit of 20 with no offset
            // returns the first 20 rows, because offset falls back to 0.
            pagination.order match {
              case Order.Ascending => urp.field("created").asc
              case Order.Descending => urp.field("created").desc
            }
          }
          .limit(pagination.countOrLimit)
          .offset(pagination.offset.getOrElse(0))
      }.map(UserRecentPageRecord(urp.resultName)).list().apply()
    }

  def create(userId: Int, projectId: Int, pageId: Int,
    createdUserId: Option[Int], created: ZonedDateTime,
    updatedUserId: Option[Int], updated: ZonedDateTime)(implicit io: IOContext): UserRecentPageRecord =
    withDBSession(io) { implicit session: DBSession =>
      val column = UserRecentPageRecord.column
      // Date-time values are stored as SQL timestamps of the same instant
      implicit val zonedDateTimeBinder: ParameterBinderFactory[ZonedDateTime] =
        // Declared inside the method, so it applies only to the created and updated values bound
        // below.
        ParameterBinderFactory[ZonedDateTime] { v => (ps: PreparedStatement, idx: Int) => ps.setTimestamp(idx, from(v.toInstant)) }
      withSQL {
        insert.into(UserRecentPageRecord).namedValues(
          column.field("userId") -> userId,
          column.field("projectId") -> projectId,
          column.field("pageId") -> pageId,
          column.field("createdUserId") -> createdUserId,
          column.field("created") -> created,
          column.field("updatedUserId") -> updatedUserId,
          column.field("updated") -> updated
        )
      }.update().apply()
      // Nothing is read back from the database; the returned record simply mirrors the arguments.
      UserRecentPageRecord(userId, projectId, pageId, createdUserId, created, updatedUserId, updated)
    }

  /**
   * Removes at most the one row matching all three keys, and the affected-row count is discarded.
   */
  def destroy(userId: Int, projectId: Int, pageId: Int)(implicit io: IOContext): Unit =
    withDBSession(io) { implicit session: DBSession =>
      val column = UserRecentPageRecord.column
      withSQL {
        delete.from(UserRecentPageRecord)
          .where
          .eq(column.field("userId"), userId)
          .and.eq(column.field("projectId"), projectId)
          .and.eq(column.field("pageId"), pageId)
      }.update().apply()
    }

  /**
   * Removes every recent page of the user within that project.
   */
  def destroy(userId: Int, projectId: Int)(implicit io: IOContext): Unit =
    withDBSession(io) { implicit session: DBSession =>
      val column = UserRecentPageRecord.column
      withSQL {
        delete.from(UserRecentPageRecord)
          .where
          .eq(column.field("userId"), userId)
          .and.eq(column.field("projectId"), projectId)
      }.update().apply()
    }

  def deleteNotProjectUser(projectId: Int)(implicit io: IOContext): Unit =
    withDBSession(io) { implicit session: DBSession =>
      val column = UserRecentPageRecord.column

      // Members are direct project users plus users of parties linked to the project; union
      // removes duplicates.
      val userIds: List[Int] =
        withSQL {
          select[Int](pu.result.field("userId")).from(ProjectUserRecord as pu)
            .where.eq(pu.projectId, projectId)
            .union {
              select[Int](pau.result.field("userId")).from(PartyUserRecord as pau)
                .innerJoin(ProjectPartyRecord as pp).on(pp.partyId, pau.partyId)
                .where.eq(pp.projectId, projectId)
            }
        }.map(_.int(pu.resultName.field("userId"))).list().apply()

      // Runs in the same session as the membership query above it.
      withSQL {
        delete.from(UserRecentPageRecord)
          .where
          .eq(column.field("projectId"), projectId)
          .and.notIn(column.field("userId"), userIds)
      }.update().apply()
    }

}
