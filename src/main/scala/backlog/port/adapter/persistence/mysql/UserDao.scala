/*
 * UserDao reads and writes user rows through scalikejdbc, and every method runs its statements
 * inside withDBSession(io), which supplies the implicit session. Most reads left-join the nulab
 * account row onto the user and build a UserRecord from both aliases, using the shared table
 * aliases declared at the top. Enabled or disabled filtering comes either from disabledCondition
 * driven by a FlagQuery or from a fixed disabled = 0 clause, depending on the method. Several
 * project lookups run two statements in one session: first they collect user ids from direct
 * project membership unioned with party membership, then they load the users by those ids.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.domain.model.space.Role
import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record._
import backlog.support.{FlagQuery, IOContext}
import scalikejdbc._

object UserDao extends DaoOnJDBC {

  /**
   * Table aliases shared by every query in the object, so generated SQL always names the users
   * table "u", project members "pu", and so on; result columns are read back through these same
   * aliases.
   */
  val u = UserRecord.syntax("u")
  val pu = ProjectUserRecord.syntax("pu")
  val pp = ProjectPartyRecord.syntax("pp")
  val pau = PartyUserRecord.syntax("pau")
  val na = NulabAccountRecord.syntax("na")
  val i = IssueRecord.syntax("i")

  /**
   * No disabled filter is applied, so disabled users are returned too; single yields None when no
   * row matches and expects at most one joined row.
   */
  def find(id: Int)(implicit io: IOContext): Option[UserRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(UserRecord as u)
        .leftJoin(NulabAccountRecord as na)
        .on(u.field("id"), na.field("userId"))
        .where
        .eq(u.field("id"), id)
    }.map(UserRecord(u, na)).single.apply()
  }

  /**
   * disabledCondition yields an Option, and and(None) adds no clause. A FlagQuery with no value
   * therefore behaves like the unfiltered find above.
   */
  def find(id: Int, enabled: FlagQuery)(implicit io: IOContext): Option[UserRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(UserRecord as u)
        .leftJoin(NulabAccountRecord as na)
        .on(u.field("id"), na.field("userId"))
        .where
        .eq(u.field("id"), id)
        .and(disabledCondition(enabled))
    }.map(UserRecord(u, na)).single.apply()
  }

  /**
   * Adds a space check, so an id that exists in another space yields None rather than that user.
   */
  def find(id: Int, spaceId: Int, enabled: FlagQuery)(implicit io: IOContext): Option[UserRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(UserRecord as u)
          .leftJoin(NulabAccountRecord as na)
          .on(u.field("id"), na.field("userId"))
          .where
          .eq(u.field("id"), id)
          .and
          .eq(u.field("spaceId"), spaceId)
          .and(disabledCondition(enabled))
      }.map(UserRecord(u, na)).single.apply()
    }

  /**
   * The query starts from project membership rows, so only users listed directly on the project
   * can match; membership through a party is not considered here.
   */
  def findByIdAndProjectId(id: Int, projectId: Int, enabled: FlagQuery)(implicit io: IOContext): Option[UserRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(ProjectUserRecord as pu)
          .leftJoin(UserRecord as u)
          .on(pu.field("userId"), u.field("id"))
          .leftJoin(NulabAccountRecord as na)
          .on(u.field("id"), na.field("userId"))
          .where
          .eq(pu.field("projectId"), projectId)
          .and
          .eq(pu.field("userId"), id)
          .and(disabledCondition(enabled))
      }.map(UserRecord(u, na)).single.apply()
    }

  /**
   * An empty ids list returns Nil without running a query. No disabled or space filter is applied,
   * and result order is whatever the database returns.
   */
  def findAllByIds(ids: Seq[Int])(implicit io: IOContext): List[UserRecord] = withDBSession(io) { implicit session =>
    if (ids.isEmpty) Nil
    else
      withSQL {
        select
          .from(UserRecord as u)
          .leftJoin(NulabAccountRecord as na)
          .on(u.field("id"), na.field("userId"))
          .where
          .in(u.field("id"), ids)
      }.map(UserRecord(u, na)).list().apply()
  }

  /**
   * Same empty-list short-circuit as findAllByIds, but the space and FlagQuery filters narrow the
   * result, so ids from other spaces are silently dropped.
   */
  def findByIds(spaceId: Int, ids: Seq[Int], enabled: FlagQuery)(implicit io: IOContext): List[UserRecord] =
    withDBSession(io) { implicit session =>
      if (ids.isEmpty) Nil
      else
        withSQL {
          select
            .from(UserRecord as u)
            .leftJoin(NulabAccountRecord as na)
            .on(u.field("id"), na.field("userId"))
            .where
            .in(u.field("id"), ids)
            .and
            .eq(u.field("spaceId"), spaceId)
            .and(disabledCondition(enabled))
        }.map(UserRecord(u, na)).list().apply()
    }

  /**
   * Unlike the FlagQuery variants, this always requires disabled = 0, so a disabled user in the
   * right space gives None.
   */
  def findBySpaceIdAndId(spaceId: Int, id: Int)(implicit io: IOContext): Option[UserRecord] = withDBSession(io) {
    implicit session =>
      withSQL {
        select
          .from(UserRecord as u)
          .leftJoin(NulabAccountRecord as na)
          .on(u.field("id"), na.field("userId"))
          .where
          .eq(u.field("spaceId"), spaceId)
          .and
          .eq(u.field("id"), id)
          .and
          .eq(u.field("disabled"), 0)
      }.map(UserRecord(u, na)).single.apply()
  }

  /**
   * Only the id column is selected, so the nulab account join is skipped; ids come back in
   * ascending order and are read through the alias's result name.
   */
  def findIdsBySpaceId(spaceId: Int, enabled: FlagQuery)(implicit io: IOContext): List[Int] = withDBSession(io) {
    implicit session =>
      withSQL {
        select(u.result.field("id"))
          .from(UserRecord as u)
          .where
          .eq(u.field("spaceId"), spaceId)
          .and(disabledCondition(enabled))
          .orderBy(u.field("id").asc)
      }.map(_.int(u.resultName.field("id"))).list().apply()
  }

  /**
   * Ascending id order keeps listings stable between calls.
   */
  def findBySpaceId(spaceId: Int, enabled: FlagQuery)(implicit io: IOContext): List[UserRecord] = withDBSession(io) {
    implicit session =>
      withSQL {
        select
          .from(UserRecord as u)
          .leftJoin(NulabAccountRecord as na)
          .on(u.field("id"), na.field("userId"))
          .where
          .eq(u.field("spaceId"), spaceId)
          .and(disabledCondition(enabled))
          .orderBy(u.field("id").asc)
      }.map(UserRecord(u, na)).list().apply()
  }

  /**
   * role is compared as the raw integer stored in roleType, and the filter always passes
   * FlagQuery.True rather than taking it from the caller.
   */
  def findBySpaceIdAndRole(spaceId: Int, role: Int)(implicit io: IOContext): List[UserRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(UserRecord as u)
          .leftJoin(NulabAccountRecord as na)
          .on(u.field("id"), na.field("userId"))
          .where
          .eq(u.field("spaceId"), spaceId)
          .and
          .eq(u.field("roleType"), role)
          .and(disabledCondition(FlagQuery.True))
          .orderBy(u.field("id").asc)
      }.map(UserRecord(u, na)).list().apply()
    }

  /**
   * Matches the string userId column, not the numeric primary key, and only among rows with
   * disabled = 0.
   */
  def findByUserId(spaceId: Int, userId: String)(implicit io: IOContext): Option[UserRecord] = withDBSession(io) {
    implicit session =>
      withSQL {
        select
          .from(UserRecord as u)
          .leftJoin(NulabAccountRecord as na)
          .on(u.field("id"), na.field("userId"))
          .where
          .eq(u.field("spaceId"), spaceId)
          .and
          .eq(u.field("userId"), userId)
          .and
          .eq(u.field("disabled"), 0)
      }.map(UserRecord(u, na)).single.apply()
  }

  /**
   * Both the space and the nulabId are checked on the account row, so the WHERE clause drops users
   * without an account even though the join is a left join.
   */
  def findByNulabId(spaceId: Int, nulabId: String)(implicit io: IOContext): Option[UserRecord] = withDBSession(io) {
    implicit session =>
      withSQL {
        select
          .from(UserRecord as u)
          .leftJoin(NulabAccountRecord as na)
          .on(u.field("id"), na.field("userId"))
          .where
          .eq(na.field("spaceId"), spaceId)
          .and
          .eq(na.field("nulabId"), nulabId)
          .and
          .eq(u.field("disabled"), 0)
      }.map(UserRecord(u, na)).single.apply
  }

  /**
   * Same shape as findByNulabId, matching on the account's invitationNulabId instead.
   */
  def findByInvitationNulabId(spaceId: Int, invitationNulabId: String)(
      implicit io: IOContext): Option[UserRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(UserRecord as u)
        .leftJoin(NulabAccountRecord as na)
        .on(u.field("id"), na.field("userId"))
        .where
        .eq(na.field("spaceId"), spaceId)
        .and
        .eq(na.field("invitationNulabId"), invitationNulabId)
        .and
        .eq(u.field("disabled"), 0)
    }.map(UserRecord(u, na)).single.apply
  }

  /**
   * First collects every project the user belongs to directly, then returns all enabled direct
   * members of those projects. No distinct is applied, so a user sharing two projects with userId
   * appears twice, and userId itself is included.
   */
  def relatedUsers(userId: Int)(implicit io: IOContext): List[UserRecord] = withDBSession(io) { implicit session =>
    val projectIds = withSQL {
      select
        .from(ProjectUserRecord as pu)
        .where
        .eq(pu.field("userId"), userId)
    }.map(_.int(pu.resultName.field("projectId"))).list().apply()

    withSQL {
      select
        .from(ProjectUserRecord as pu)
        .leftJoin(UserRecord as u)
        .on(pu.field("userId"), u.field("id"))
        .leftJoin(NulabAccountRecord as na)
        .on(u.field("id"), na.field("userId"))
        .where
        .in(pu.field("projectId"), projectIds)
        .and
        .eq(u.field("disabled"), 0)
    }.map(UserRecord(u, na)).list().apply()
  }

  /**
   * UNION merges direct members with members of parties attached to the project and removes
   * duplicates; the column name comes from the first select, which is why both branches are read
   * through pu's result name.
   */
  def findByProjectId(projectId: Int)(implicit io: IOContext): List[UserRecord] = withDBSession(io) { implicit session =>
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
    }.map(_.int(pu.resultName.field("userId"))).list().apply()

    // The second statement loads only enabled users among the collected ids.
    withSQL {
      select
        .from(UserRecord as u)
        .leftJoin(NulabAccountRecord as na)
        .on(u.field("id"), na.field("userId"))
        .where
        .in(u.field("id"), userIds)
        .and
        .eq(u.field("disabled"), 0)
    }.map(UserRecord(u, na)).list.apply()
  }

  /**
   * Only direct members are counted here; the disabled = 0 test also drops membership rows whose
   * user row is missing, despite the left join.
   */
  def findIdsByProjectId(projectId: Int)(implicit io: IOContext): List[Int] = withDBSession(io) { implicit session =>
    withSQL {
      select(u.result.field("id"))
        .from(ProjectUserRecord as pu)
        .leftJoin(UserRecord as u)
        .on(pu.field("userId"), u.field("id"))
        .where
        .eq(pu.field("projectId"), projectId)
        .and
        .eq(u.field("disabled"), 0)
    }.map(_.int(u.resultName.field("id"))).list().apply()
  }

  /**
   * Intersects userIds with the project's members. For example, with userIds [3, 7], where 3 is a
   * direct member and 7 belongs through a party, both ids survive the union and are returned if
   * enabled.
   */
  def findByProjectIdAndUserIds(projectId: Int, userIds: Seq[Int])(implicit io: IOContext): List[UserRecord] =
    withDBSession(io) { implicit session =>
      val assigneeIds = withSQL {
        select(pu.result.field("userId"))
          .from(ProjectUserRecord as pu)
          .where
          .eq(pu.field("projectId"), projectId)
          .and
          .in(pu.field("userId"), userIds)
          .union(
            select(pau.result.field("userId"))
              .from(PartyUserRecord as pau)
              .innerJoin(ProjectPartyRecord as pp)
              .on(pp.field("partyId"), pau.field("partyId"))
              .where
              .eq(pp.field("projectId"), projectId)
              .and
              .in(pau.field("userId"), userIds))
      }.map(_.int(pu.resultName.field("userId"))).list().apply()

      withSQL {
        select
          .from(UserRecord as u)
          .leftJoin(NulabAccountRecord as na)
          .on(u.field("id"), na.field("userId"))
          .where
          .in(u.field("id"), assigneeIds)
          .and
          .eq(u.field("disabled"), 0)
      }.map(UserRecord(u, na)).list.apply()
    }

  /**
   * One row is produced per membership, so a user in several of the given projects appears once
   * per project.
   */
  def findByProjectIds(projectIds: Seq[Int])(implicit io: IOContext): List[UserRecord] = withDBSession(io) {
    implicit session =>
      withSQL {
        select
          .from(ProjectUserRecord as pu)
          .leftJoin(UserRecord as u)
          .on(pu.field("userId"), u.field("id"))
          .leftJoin(NulabAccountRecord as na)
          .on(u.field("id"), na.field("userId"))
          .where
          .in(pu.field("projectId"), projectIds)
          .and
          .eq(u.field("disabled"), 0)
      }.map(UserRecord(u, na)).list().apply()
  }

  /**
   * A user qualifies when flagged projectLeader on a direct membership or on a party attached to
   * the project, and when enabled with roleType equal to Role.Developer's value; both branches
   * apply all three checks.
   */
  def findProjectAdministrator(projectId: Int)(implicit io: IOContext): List[UserRecord] = withDBSession(io) {
    implicit session =>
      val userIds = withSQL {
        select(pu.result.field("userId"))
          .from(UserRecord as u)
          .innerJoin(ProjectUserRecord as pu)
          .on(u.field("id"), pu.field("userId"))
          .where
          .eq(pu.field("projectId"), projectId)
          .and
          .eq(pu.field("projectLeader"), true)
          .and
          .eq(u.field("disabled"), 0)
          .and
          .eq(u.field("roleType"), Role.Developer.value)
          .union(
            select(pau.result.field("userId"))
              .from(UserRecord as u)
              .innerJoin(PartyUserRecord as pau)
              .on(u.field("id"), pau.field("userId"))
              .innerJoin(ProjectPartyRecord as pp)
              .on(pp.field("partyId"), pau.field("partyId"))
              .where
              .eq(pp.field("projectId"), projectId)
              .and
              .eq(pp.field("projectLeader"), true)
              .and
              .eq(u.field("disabled"), 0)
              .and
              .eq(u.field("roleType"), Role.Developer.value)
          )
      }.map(_.int(pu.resultName.field("userId"))).list().apply()

      // No disabled filter is needed here because the id list was already restricted to enabled
      // users.
      withSQL {
        select
          .from(UserRecord as u)
          .leftJoin(NulabAccountRecord as na)
          .on(u.field("id"), na.field("userId"))
          .where
          .in(u.field("id"), userIds)
      }.map(UserRecord(u, na)).list().apply()

  }

  /**
   * Raw SQL because the derived table is easier to express directly: it gathers distinct
   * assignerId values of issues in the projects plus direct members, then joins users and orders
   * by name. No disabled filter is applied, issues without a matching user drop out at the join,
   * and ids are read by column position.
   */
  def findIssueAssigneesOfProject(projectIds: Seq[Int])(implicit io: IOContext): List[Int] = withDBSession(io) {
    implicit session =>
      sql"""
       SELECT
         ${u.result.field("id")}
       FROM
         ${UserRecord as u} JOIN (
           SELECT DISTINCT
             ${i.field("assignerId")} AS user_id
           FROM
             ${IssueRecord as i}
           WHERE
             ${i.field("projectId")} IN (${projectIds})
           UNION
           SELECT
             ${pu.field("userId")} AS user_id
           FROM
             ${ProjectUserRecord as pu}
           WHERE
            ${pu.field("projectId")} IN (${projectIds})
         ) AS used_users ON (${u.field("id")} = used_users.user_id)
       ORDER BY ${u.field("name")}
      """.map(_.int(1)).list().apply()
  }

  /**
   * coalesce makes the result 0 when no row matches, so the aggregate always returns one row and
   * get cannot fail. For example, rows with disabled 0, 1 and 2 for the same space and userId give
   * 2.
   */
  def getMaxDisabledNumber(spaceId: Int, userId: String)(implicit io: IOContext): Int = withDBSession(io) {
    implicit session =>
      withSQL {
        select(sqls"coalesce(max(disabled), 0)")
          .from(UserRecord as u)
          .where
          .eq(u.field("spaceId"), spaceId)
          .and
          .eq(u.field("userId"), userId)
      }.map(_.int(1)).single.apply().get
  }

  /**
   * Returns every member of the party with its account joined, disabled users included.
   */
  def findByPartyId(partyId: Int)(implicit io: IOContext): List[UserRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(PartyUserRecord as pau)
        .leftJoin(UserRecord as u)
        .on(pau.field("userId"), u.field("id"))
        .leftJoin(NulabAccountRecord as na)
        .on(u.field("id"), na.field("userId"))
        .where
        .eq(pau.field("partyId"), partyId)
    }.map(UserRecord(u, na)).list.apply()
  }

  /**
   * Reads the single selected column by position rather than by alias name.
   */
  def findIdsByPartyId(partyId: Int)(implicit io: IOContext): List[Int] = withDBSession(io) { implicit session =>
    withSQL {
      select(pau.field("userId"))
        .from(PartyUserRecord as pau)
        .where
        .eq(pau.field("partyId"), partyId)
    }.map(_.int(1)).list().apply()
  }

  /**
   * Inserts one user row and returns a record built from the arguments; optional fields default to
   * None and are written as SQL NULL.
   */
  def create(spaceId: Int,
             userId: String,
             mailAddress: String,
             password: Option[String] = None,
             name: String,
             roleType: Int,
             icon: Option[String] = None,
             lang: Option[String] = None,
             timezone: Option[String] = None,
             lastLoginTime: Option[ZonedDateTime] = None,
             disabled: Int,
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit io: IOContext): UserRecord = withDBSession(io) { implicit session =>
    val generatedKey = withSQL {
      insert
        .into(UserRecord)
        .columns(
          UserRecord.column.spaceId,
          UserRecord.column.userId,
          UserRecord.column.mailAddress,
          UserRecord.column.password,
          UserRecord.column.name,
          UserRecord.column.roleType,
          UserRecord.column.icon,
          UserRecord.column.lang,
          UserRecord.column.timezone,
          UserRecord.column.lastLoginTime,
          UserRecord.column.disabled,
          UserRecord.column.createdUserId,
          UserRecord.column.created,
          UserRecord.column.updatedUserId,
          UserRecord.column.updated
        )
        .values(
          spaceId,
          userId,
          mailAddress,
          password,
          name,
          roleType,
          icon,
          lang,
          timezone,
          lastLoginTime,
          disabled,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.updateAndReturnGeneratedKey().apply()

    // The record is assembled locally rather than re-read, so any values the database fills in
    // itself are not reflected; the generated key is narrowed from Long to Int.
    UserRecord(
      id = generatedKey.toInt,
      spaceId = spaceId,
      userId = userId,
      mailAddress = mailAddress,
      password = password,
      name = name,
      roleType = roleType,
      icon = icon,
      lang = lang,
      timezone = timezone,
      lastLoginTime = lastLoginTime,
      disabled = disabled,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated
    )
  }

  /**
   * Overwrites every listed column, id included with its own value, but leaves createdUserId and
   * created untouched. The input record is returned as is, even when no row had that id.
   */
  def save(record: UserRecord)(implicit io: IOContext): UserRecord = withDBSession(io) { implicit session =>
    withSQL {
      update(UserRecord as u)
        .set(
          UserRecord.column.id -> record.id,
          UserRecord.column.spaceId -> record.spaceId,
          UserRecord.column.userId -> record.userId,
          UserRecord.column.mailAddress -> record.mailAddress,
          UserRecord.column.password -> record.password,
          UserRecord.column.name -> record.name,
          UserRecord.column.roleType -> record.roleType,
          UserRecord.column.icon -> record.icon,
          UserRecord.column.lang -> record.lang,
          UserRecord.column.timezone -> record.timezone,
          UserRecord.column.lastLoginTime -> record.lastLoginTime,
          UserRecord.column.disabled -> record.disabled,
          UserRecord.column.updatedUserId -> record.updatedUserId,
          UserRecord.column.updated -> record.updated
        )
        .where
        .eq(UserRecord.column.id, record.id)
    }.update().apply()
    record
  }

  /**
   * MySQL multi-table UPDATE: within the space, copies mail address, name and icon from
   * user_original_data onto users whose nulab account has synchronize set; users lacking either
   * joined row are left unchanged.
   */
  def updateFromOriginalData(spaceId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    sql"""
   UPDATE users, user_original_data, nulab_account
   SET
   	users.mail_address = user_original_data.mail_address,
   	users.name = user_original_data.name,
   	users.icon = user_original_data.icon
   WHERE users.space_id = ${spaceId}
   AND users.id = nulab_account.user_id
   AND users.id = user_original_data.user_id
   AND nulab_account.synchronize = TRUE;
   """.update().apply()
  }

  /**
   * Hard delete by primary key; a missing id simply affects no rows.
   */
  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    withSQL {
      delete
        .from(UserRecord)
        .where
        .eq(UserRecord.column.id, id)
    }.update.apply()
  }

  /**
   * count always returns exactly one row, so get is safe; only enabled users in the space are
   * counted.
   */
  def countBySpaceId(spaceId: Int)(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    withSQL {
      select(sqls"count(id)")
        .from(UserRecord as u)
        .where
        .eq(u.field("spaceId"), spaceId)
        .and
        .eq(u.field("disabled"), 0)
    }.map(_.int(1)).single().apply().get
  }

  /**
   * The WHERE on pu.projectId drops users without a membership row, so this counts enabled direct
   * members of the project only.
   */
  def countByProjectId(projectId: Int)(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    withSQL {
      select(sqls"count(id)")
        .from(UserRecord as u)
        .leftJoin(ProjectUserRecord as pu)
        .on(u.field("id"), pu.field("userId"))
        .where
        .eq(pu.field("projectId"), projectId)
        .and
        .eq(u.field("disabled"), 0)
    }.map(_.int(1)).single.apply.get
  }

  /**
   * Some(true) gives disabled = 0, Some(false) gives disabled <> 0, and an empty FlagQuery gives
   * None, which callers pass to and() to add no condition.
   */
  private def disabledCondition(enabled: FlagQuery) = enabled.value.map { d =>
    if (d) sqls.eq(u.field("disabled"), 0)
    else sqls.ne(u.field("disabled"), 0)
  }
}
