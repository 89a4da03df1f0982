package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record._
import backlog.support.{ Order, OffsetPagination, IOContext }
import scalikejdbc._

/**
 * user recent issue dao
 */
object UserRecentIssueDao extends DaoOnJDBC {
  val ur = UserRecentIssueRecord.syntax("ur")
  val p = ProjectRecord.syntax("p")
  val pu = ProjectUserRecord.syntax("pu")
  val pp = ProjectPartyRecord.syntax("pp")
  val pau = PartyUserRecord.syntax("pau")

  /**
   * find an user recent issue by union key, only in enabled projects
   * @param userId user id for find needs
   * @param projectId project id for find needs
   * @param issueId issue id for find needs
   * @return found - instance of UserRecentIssueRecord, not found - None
   */
  def find(userId: Int, projectId: Int, issueId: Int)(implicit ctx: IOContext): Option[UserRecentIssueRecord] = withDBSession(ctx) { implicit session =>
    withSQL {
      // The left join acts as an inner join here, because a row with no matching project has a
      // NULL disabled flag, which fails the equality check. Recent issues in missing or disabled
      // projects are never returned.
      select(ur.resultAll)
        .from(UserRecentIssueRecord as ur)
        .leftJoin(ProjectRecord as p).on(ur.projectId, p.id)
        .where
        .eq(ur.userId, userId).and
        .eq(ur.projectId, projectId).and
        .eq(ur.issueId, issueId).and
        .eq(p.disabled, 0)
    }.map(UserRecentIssueRecord(ur.resultName)).single().apply()
  }

  /**
   * find all of recent issues by user id, only in enabled projects
   * @param userId user id for find needs
   * @param pagination pagination object for database access
   * @return list of UserRecentIssueRecord
   */
  def findByUserId(userId: Int, pagination: OffsetPagination)(implicit ctx: IOContext): List[UserRecentIssueRecord] =
    withDBSession(ctx) { implicit session =>
      // Only the created time orders the results. Rows with equal times may therefore come back in
      // any order across pages.
      val orderBy = pagination.order match {
        case Order.Ascending  => ur.created.asc
        case Order.Descending => ur.created.desc
      }
      withSQL {
        select(ur.resultAll)
          .from(UserRecentIssueRecord as ur)
          .leftJoin(ProjectRecord as p).on(ur.projectId, p.id)
          .where
          .eq(ur.userId, userId).and
          .eq(p.disabled, 0)
          .orderBy(orderBy)
          .limit(pagination.countOrLimit)
          .offset(pagination.offset.getOrElse(0))
      }.map(UserRecentIssueRecord(ur.resultName)).list().apply()
    }

  /**
   * create an user recent issue
   * @param userId userId for create needs
   * @param projectId projectId for create needs
   * @param issueId issueId for create needs
   * @param createdUserId created user id
   * @param created created datetime
   * @param updatedUserId updated user id
   * @param updated updated datetime
   * @return instance of UserRecentIssueRecord
   */
  def create(
    userId: Int,
    projectId: Int,
    issueId: Int,
    createdUserId: Option[Int],
    created: ZonedDateTime,
    updatedUserId: Option[Int],
    updated: ZonedDateTime
  )(implicit ctx: IOContext): UserRecentIssueRecord = withDBSession(ctx) { implicit session =>
    val column = UserRecentIssueRecord.column
    withSQL {
      insert.into(UserRecentIssueRecord).namedValues(
        column.userId -> userId,
        column.projectId -> projectId,
        column.issueId -> issueId,
        column.createdUserId -> createdUserId,
        column.created -> created,
        column.updatedUserId -> updatedUserId,
        column.updated -> updated
      )
    }.update().apply()
    // The record is built from the arguments rather than read back, so it matches the inserted row
    // only because no column is filled in by the database.
    new UserRecentIssueRecord(userId, projectId, issueId, createdUserId, created, updatedUserId, updated)
  }

  /**
   * destroy an user recent issue
   * @param userId user id for destroy needs
   * @param projectId project id for destroy needs
   * @param issueId issue id for destroy needs
   */
  def destroy(userId: Int, projectId: Int, issueId: Int)(implicit ctx: IOContext): Unit = withDBSession(ctx) { implicit session =>
    val column = UserRecentIssueRecord.column
    withSQL {
      delete.from(UserRecentIssueRecord)
        .where
        .eq(column.userId, userId).and
        .eq(column.projectId, projectId).and
        .eq(column.issueId, issueId)
    }.update().apply()
  }

  /**
   * destroy all recent issues of an user in a project
   * @param userId user id for destroy needs
   * @param projectId project id for destroy needs
   */
  def destroy(userId: Int, projectId: Int)(implicit ctx: IOContext): Unit = withDBSession(ctx) { implicit session =>
    // Removes every recent issue of the user in the project. A user with none is not an error.
    val column = UserRecentIssueRecord.column
    withSQL {
      delete.from(UserRecentIssueRecord)
        .where
        .eq(column.userId, userId).and
        .eq(column.projectId, projectId)
    }.update().apply()
  }

  /**
   * delete recent issues of users who are no longer members of the project,
   * neither directly nor through a party
   * @param projectId project id
   */
  def deleteNotProjectUser(projectId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = UserRecentIssueRecord.column

    val userIds: List[Int] = withSQL {
      select(pu.result.userId).from(ProjectUserRecord as pu)
        .where
        .eq(pu.projectId, projectId)
        .union(
          select(pau.result.userId).from(PartyUserRecord as pau)
            .innerJoin(ProjectPartyRecord as pp).on(pp.partyId, pau.partyId)
            .where
            .eq(pp.projectId, projectId)
        )
    }.map(_.int(pu.resultName.userId)).list().apply()

    // This runs as a separate statement after the member query. Users who join in between could
    // lose their rows.
    withSQL {
      delete.from(UserRecentIssueRecord)
        .where
        .eq(column.projectId, projectId)
        .and
        .notIn(column.userId, userIds)
    }.update().apply()
  }
}
