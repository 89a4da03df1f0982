/*
 * Reads and writes project membership rows with scalikejdbc, running each query inside
 * withDBSession(io). The finders join each membership to its user and that user's account row so
 * that ProjectUserRecord(pu, u, na) can build the full record from one result set. The membership
 * and leader checks count a user as belonging to a project either directly or through a party
 * linked to that project, and combine the two paths with UNION. Writes return the record that was
 * passed in or built from the arguments, without reading the row back.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record._
import backlog.support.IOContext
import scalikejdbc._

object ProjectUserDao extends DaoOnJDBC {

  /**
   * Table aliases shared by every query here. The extractor ProjectUserRecord(pu, u, na)(rs) reads
   * columns through these same aliases, so a query must select with the aliases the extractor is
   * given.
   */
  val pu  = ProjectUserRecord.syntax("pu")
  val pp  = ProjectPartyRecord.syntax("pp")
  val u   = UserRecord.syntax("u")
  val na  = NulabAccountRecord.syntax("na")
  val pa  = ProjectActivityRecord.syntax("pa")
  val ptu = PartyUserRecord.syntax("ptu")

  /**
   * Left joins keep a membership row even when no user or account row matches it. A user with no
   * memberships gets an empty list.
   */
  def findByUserId(userId: Int)(implicit io: IOContext): List[ProjectUserRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(ProjectUserRecord as pu)
        .leftJoin(UserRecord as u)
        .on(pu.field("userId"), u.field("id"))
        .leftJoin(NulabAccountRecord as na)
        .on(u.field("id"), na.field("userId"))
        .where
        .eq(pu.field("userId"), userId)
    }.map { rs =>
      ProjectUserRecord(pu, u, na)(rs)
    }.list().apply()
  }

  /**
   * Returns None when the user is not a direct member. single() throws if the filter ever matches
   * more than one row.
   */
  def findByProjectIdAndUserId(projectId: Int,
                               userId: Int)(implicit io: IOContext): Option[ProjectUserRecord] =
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
          .eq(pu.field("userId"), userId)
      }.map { rs =>
        ProjectUserRecord(pu, u, na)(rs)
      }.single().apply()
    }

  def findByProjectIdsAndUserId(projectIds: List[Int],
                                userId: Int)(implicit io: IOContext): List[ProjectUserRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(ProjectUserRecord as pu)
          .leftJoin(UserRecord as u)
          .on(pu.field("userId"), u.field("id"))
          .leftJoin(NulabAccountRecord as na)
          .on(u.field("id"), na.field("userId"))
          .where
          .eq(pu.field("userId"), userId)
          .and
          .in(pu.field("projectId"), projectIds)
      }.map { rs =>
        ProjectUserRecord(pu, u, na)(rs)
      }.list().apply()
    }

  /**
   * The subquery ranks up to 200 users by their latest activity in the project. The outer query
   * starts from users but filters on pu.projectId, so only direct members remain. Members outside
   * that ranking have a NULL latest_updated, and MySQL sorts NULL last in descending order. For
   * example, with count 10 and 3 recently active members among 15, those 3 come first, followed by
   * 7 others in no defined order.
   */
  def findByProjectIdOrderByActive(projectId: Int, count: Int)(
      implicit io: IOContext): List[ProjectUserRecord] = withDBSession(io) { implicit session =>
    // Reusing pa's result names lets activeUser(pa).createdUserId refer to the subquery's column
    // in the join condition.
    val activeUser = SubQuery.syntax("active_user", pa.resultName)
    val sub = select(pa.result.createdUserId, sqls"max(${pa.created}) latest_updated")
      .from(ProjectActivityRecord as pa)
      .where
      .eq(pa.projectId, projectId)
      .groupBy(pa.createdUserId)
      .orderBy(sqls"latest_updated".desc)
      .limit(200)
      .as(activeUser)
    withSQL {
      select
        .from(UserRecord as u)
        .leftJoin(ProjectUserRecord as pu)
        .on(u.id, pu.userId)
        .leftJoin(NulabAccountRecord as na)
        .on(u.id, na.userId)
        .leftJoin(sub)
        .on(u.id, sqls"${activeUser(pa).createdUserId}")
        .where
        .eq(pu.projectId, projectId)
        .and
        .eq(u.disabled, 0)
        .orderBy(sqls"latest_updated".desc)
        .limit(count)
    }.map { rs =>
      ProjectUserRecord(pu, u, na)(rs)
    }.list.apply()
  }

  /**
   * The first branch checks direct membership, and the second checks any party of the user linked
   * to the project. Both branches select the same projectId, and UNION removes duplicates, so
   * single() sees at most one row.
   */
  def isMemberOf(projectId: Int, userId: Int)(implicit io: IOContext): Boolean = withDBSession(io) { implicit session =>
    withSQL {
      select(pu.result.projectId)
        .from(ProjectUserRecord as pu)
        .where
        .eq(pu.projectId, projectId)
        .and
        .eq(pu.userId, userId)
        .union(
          select(pp.result.projectId)
            .from(ProjectPartyRecord as pp)
            .where
            .in(
              pp.partyId,
              select(ptu.result.partyId)
                .from(PartyUserRecord as ptu)
                .where
                .eq(ptu.userId, userId)
            )
            .and
            .eq(pp.projectId, projectId))
    }.map(_.int(1)).single().apply().isDefined
  }

  /**
   * Inserts the row and returns a record assembled from the arguments. Nothing is read back from
   * the database.
   */
  def create(projectId: Int,
             userRecord: UserRecord,
             projectLeader: Option[Boolean],
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit io: IOContext): ProjectUserRecord = withDBSession(io) { implicit session =>
    withSQL {
      val column = ProjectUserRecord.column
      insert
        .into(ProjectUserRecord)
        .columns(
          column.projectId,
          column.userId,
          column.projectLeader,
          column.createdUserId,
          column.created,
          column.updatedUserId,
          column.updated
        )
        .values(projectId,
                userRecord.id,
                projectLeader,
                createdUserId,
                created,
                updatedUserId,
                updated)
    }.update().apply()
    ProjectUserRecord(projectId,
                      userRecord.id,
                      userRecord,
                      projectLeader,
                      createdUserId,
                      created,
                      updatedUserId,
                      updated)
  }

  def save(record: ProjectUserRecord)(implicit io: IOContext): ProjectUserRecord = withDBSession(io) { implicit session =>
    withSQL {
      val column = ProjectUserRecord.column
      // binds ZonedDateTime values as SQL timestamps
      implicit val zonedDateTimeBinderFactory: ParameterBinderFactory[ZonedDateTime] =
        ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
          ps.setTimestamp(idx, Timestamp.from(v.toInstant))
        }
      // Only leader flag and updater fields change in practice. The WHERE clause matches on the
      // record's own projectId and user id, so the key columns are set to the values they already
      // have. The created fields are never touched.
      update(ProjectUserRecord as pu)
        .set(
          column.projectId     -> record.projectId,
          column.userId        -> record.userRecord.id,
          column.projectLeader -> record.projectLeader,
          column.updatedUserId -> record.updatedUserId,
          column.updated       -> record.updated
        )
        .where
        .eq(column.projectId, record.projectId)
        .and
        .eq(column.userId, record.userRecord.id)
    }.update().apply()
    record
  }

  /**
   * Deletes by the record's key through the overload below.
   */
  def destroy(record: ProjectUserRecord)(implicit io: IOContext): Unit =
    destroy(record.projectId, record.userRecord.id)

  def destroy(projectId: Int, userId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    withSQL {
      val c = ProjectUserRecord.column
      delete
        .from(ProjectUserRecord)
        .where
        .eq(c.projectId, projectId)
        .and
        .eq(c.userId, userId)
    }.update().apply()
  }

  /**
   * Removes every direct membership of the user. Party-based links are left as they are, and
   * matching no rows is not an error.
   */
  def destroyByUserId(userId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    withSQL {
      val c = ProjectUserRecord.column
      delete
        .from(ProjectUserRecord)
        .where
        .eq(c.userId, userId)
    }.update().apply()
  }

  /**
   * Removes every direct membership of the project.
   */
  def destroyByProjectId(projectId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    withSQL {
      val c = ProjectUserRecord.column
      delete
        .from(ProjectUserRecord)
        .where
        .eq(c.projectId, projectId)
    }.update().apply()
  }

  /**
   * Works in two steps. The first query collects every project of userId2, direct or through a
   * party. The second checks whether userId1 reaches any of those projects by either path. For
   * example, if userId2 is in projects 3 and 7 and userId1 belongs to a party linked to 7, one row
   * comes back and the result is true.
   */
  def isMemberOfSameProject(userId1: Int, userId2: Int)(implicit io: IOContext): Boolean =
    withDBSession(io) { implicit session =>
      val projectIds = withSQL {
        select(pu.result.projectId)
          .from(ProjectUserRecord as pu)
          .where
          .eq(pu.userId, userId2)
          .union(
            select(pp.result.projectId)
              .from(ProjectPartyRecord as pp)
              .innerJoin(PartyUserRecord as ptu)
              .on(pp.partyId, ptu.partyId)
              .where
              .eq(ptu.userId, userId2)
          )
      }.map { rs =>
        // A UNION takes its column names from the first SELECT, so the column is read by pu's
        // result name.
        rs.int(pu.resultName.projectId)
      }.list().apply()

      // Only the presence of a row matters here, not the value read by boolean(1). limit(1) keeps
      // single() from seeing several rows.
      withSQL {
        select(pu.result.projectId)
          .from(ProjectUserRecord as pu)
          .where
          .eq(pu.userId, userId1)
          .and
          .in(pu.projectId, projectIds)
          .union(
            select(pp.result.projectId)
              .from(ProjectPartyRecord as pp)
              .innerJoin(PartyUserRecord as ptu)
              .on(pp.partyId, ptu.partyId)
              .where
              .eq(ptu.userId, userId1)
              .and
              .in(pp.projectId, projectIds)
          )
          .limit(1)
      }.map(_.boolean(1)).single().apply().isDefined
    }

  /**
   * Counts only direct memberships flagged as leader, unlike isProjectLeader, which also considers
   * parties. count(*) always returns one row, so get has a value.
   */
  def hasProjectLeaderRole(userId: Int)(implicit io: IOContext): Boolean = withDBSession(io) { implicit session =>
    withSQL {
      select(sqls"count(*)")
        .from(ProjectUserRecord as pu)
        .where
        .eq(pu.userId, userId)
        .and
        .eq(pu.projectLeader, true)
    }.map(_.int(1)).single().apply().get > 0
  }

  /**
   * Returns true if the user's direct membership is flagged as leader, or if any of the user's
   * parties is linked to the project with the party's leader flag set.
   */
  def isProjectLeader(projectId: Int, userId: Int)(implicit io: IOContext): Boolean =
    withDBSession(io) { implicit session =>
      withSQL {
        select(pu.result.projectId)
          .from(ProjectUserRecord as pu)
          .where
          .eq(pu.projectId, projectId)
          .and
          .eq(pu.userId, userId)
          .and
          .eq(pu.projectLeader, true)
          .union(
            select(pp.result.projectId)
              .from(ProjectPartyRecord as pp)
              .where
              .in(
                pp.partyId,
                select(ptu.result.partyId)
                  .from(PartyUserRecord as ptu)
                  .where
                  .eq(ptu.userId, userId)
              )
              .and
              .eq(pp.projectId, projectId)
              .and
              .eq(pp.projectLeader, true)
          )
      }.map(_.int(1)).single().apply().isDefined
    }

}
