/*
 * Reads and writes the rows that record which projects a user used recently, with each method
 * running its queries inside withDBSession for the given IOContext. Both finders left-join the
 * project and keep only rows whose project has disabled = 0. One finder pages by created date and
 * the other returns every matching row, newest first. create inserts a row, destroy removes one
 * user/project pair, and deleteNotProjectUser drops a project's rows for users who no longer
 * belong to it.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record._
import backlog.support.{IOContext, OffsetPagination, Order}
import scalikejdbc._

object UserRecentProjectDao extends DaoOnJDBC {

  /**
   * Shared aliases: p serves the finders' join, while pu, pp and pau are used only by
   * deleteNotProjectUser.
   */
  val urp = UserRecentProjectRecord.syntax("urp")
  val p   = ProjectRecord.syntax("p")
  val pu  = ProjectUserRecord.syntax("pu")
  val pp  = ProjectPartyRecord.syntax("pp")
  val pau = PartyUserRecord.syntax("pau")

  def findByUserId(userId: Int, pagination: OffsetPagination)(
      implicit ctx: IOContext): List[UserRecentProjectRecord] =
    withDBSession(ctx) { implicit session =>
      // Only the created column sets the order here, so rows with equal created values have no
      // defined relative order across pages.
      val orderBy = pagination.order match {
        case Order.Ascending  => urp.field("created").asc
        case Order.Descending => urp.field("created").desc
      }
      withSQL {
        // Filtering on p.disabled after a left join also drops rows with no matching project,
        // because their disabled is NULL. With countOrLimit 20 and offset Some(40), rows 41 to 60
        // come back; a missing offset starts at 0.
        select(urp.resultAll)
          .from(UserRecentProjectRecord as urp)
          .leftJoin(ProjectRecord as p)
          .on(urp.field("projectId"), p.field("id"))
          .where
          .eq(urp.field("userId"), userId)
          .and
          .eq(p.field("disabled"), 0)
          .orderBy(orderBy)
          .limit(pagination.countOrLimit)
          .offset(pagination.offset.getOrElse(0))
      }.map(UserRecentProjectRecord(urp.resultName)).list().apply()
    }

  def findAllByUserId(userId: Int)(implicit ctx: IOContext): List[UserRecentProjectRecord] =
    withDBSession(ctx) { implicit session =>
      withSQL {
        // Ties on created fall back to updated, both descending.
        select(urp.resultAll)
          .from(UserRecentProjectRecord as urp)
          .leftJoin(ProjectRecord as p)
          .on(urp.field("projectId"), p.field("id"))
          .where
          .eq(urp.field("userId"), userId)
          .and
          .eq(p.field("disabled"), 0)
          .orderBy(urp.field("created").desc, urp.field("updated").desc)
      }.map(UserRecentProjectRecord(urp.resultName)).list().apply()
    }

  def create(userId: Int,
             projectId: Int,
             createdUserId: Option[Int] = None,
             created: ZonedDateTime,
             updatedUserId: Option[Int] = None,
             updated: ZonedDateTime)(implicit io: IOContext): UserRecentProjectRecord =
    withDBSession(io) { implicit session =>
      val column = UserRecentProjectRecord.column
      withSQL {
        insert
          .into(UserRecentProjectRecord)
          .namedValues(
            column.field("userId")        -> userId,
            column.field("projectId")     -> projectId,
            column.field("createdUserId") -> createdUserId,
            column.field("created")       -> created,
            column.field("updatedUserId") -> updatedUserId,
            column.field("updated")       -> updated
          )
      }.update().apply()
      // The returned record is built from the arguments, not re-read from the table, and the
      // insert's row count is discarded.
      UserRecentProjectRecord(
        userId,
        projectId,
        createdUserId,
        created,
        updatedUserId,
        updated
      )
    }

  def destroy(userId: Int, projectId: Int)(implicit ctx: IOContext): Unit = withDBSession(ctx) {
    implicit session =>
      val column = UserRecentProjectRecord.column
      withSQL {
        // Matching no rows is not an error.
        delete
          .from(UserRecentProjectRecord)
          .where
          .eq(column.field("userId"), userId)
          .and
          .eq(column.field("projectId"), projectId)
      }.update().apply()
  }

  def deleteNotProjectUser(projectId: Int)(implicit io: IOContext): Unit =
    withDBSession(io) { implicit session =>
      val column = UserRecentProjectRecord.column
      // users belonging to the project directly or through one of its parties
      val userIds = withSQL {
        select(pu.result.field("userId"))
          .from(ProjectUserRecord as pu)
          .where
          .eq(pu.field("projectId"), projectId)
          .union(
            select(pau.result.field("userId"))
              .from(PartyUserRecord as pau)
              .innerJoin(ProjectPartyRecord as pp)
              .on(pp.field("partyId"), pau.field("partyId"))
              .where
              .eq(pp.field("projectId"), projectId)
          )
      }.map(rs => rs.int(pu.resultName.field("userId"))).list().apply()

      // Removes the project's rows for every user not in the member list just collected.
      withSQL {
        delete
          .from(UserRecentProjectRecord)
          .where
          .eq(column.field("projectId"), projectId)
          .and
          .notIn(column.field("userId"), userIds)
      }.update().apply()
    }

}
