/*
 * ScalikeJDBC data access for projects: lookups, membership-based listings, insert, update,
 * delete, counts and key checks. Each public method runs its work inside withDBSession(io), and
 * most reads left-join ProjectSettingRecord so that a project with no settings row still loads,
 * mapping rows through ProjectRecord(p.resultName, ps.resultName). Membership listings work in two
 * steps: findRelatedProjectIdsByUserId first gathers project ids from direct and party membership,
 * then a second query loads the matching rows. create and save write the project row first and
 * then the settings row through ProjectSettingDao, because the settings row is keyed by the
 * project id.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record._
import backlog.support.{IOContext, OffsetPagination, Order}
import scalikejdbc._

object ProjectDao extends DaoOnJDBC {
  /**
   * Table aliases shared by every query below; each alias string names its table in the generated
   * SQL, so two tables joined in one query must use different aliases.
   */
  val p   = ProjectRecord.syntax("p")
  val ps  = ProjectSettingRecord.syntax("ps")
  val urp = UserRecentProjectRecord.syntax("urp")
  val pu  = ProjectUserRecord.syntax("pu")
  val pp  = ProjectPartyRecord.syntax("pp")
  val pau = PartyUserRecord.syntax("pau")

  /**
   * Only rows with disabled = 0 are returned, so a disabled project yields None; single() expects
   * at most one joined row for the id.
   */
  def findById(id: Int)(implicit io: IOContext): Option[ProjectRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(ProjectRecord as p)
        .leftJoin(ProjectSettingRecord as ps)
        .on(p.field("id"), ps.field("projectId"))
        .where
        .eq(p.field("id"), id)
        .and
        .eq(p.field("disabled"), 0)
    }.map(rs => ProjectRecord(p.resultName, ps.resultName)(rs)).single().apply()
  }

  /**
   * Same as the id-only lookup but also scoped to spaceId, so an id that belongs to another space
   * yields None.
   */
  def findById(spaceId: Int, id: Int)(implicit io: IOContext): Option[ProjectRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(ProjectRecord as p)
          .leftJoin(ProjectSettingRecord as ps)
          .on(p.field("id"), ps.field("projectId"))
          .where
          .eq(p.field("spaceId"), spaceId)
          .and
          .eq(p.field("id"), id)
          .and
          .eq(p.field("disabled"), 0)
      }.map(rs => ProjectRecord(p.resultName, ps.resultName)(rs)).single().apply()
    }

  /**
   * The key is matched only among rows with disabled = 0, so other rows in the space that share
   * the key but have a nonzero disabled value are not returned.
   */
  def findByKey(spaceId: Int, projectKey: String)(implicit io: IOContext): Option[ProjectRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(ProjectRecord as p)
          .leftJoin(ProjectSettingRecord as ps)
          .on(ps.field("projectId"), p.field("id"))
          .where
          .eq(p.field("spaceId"), spaceId)
          .and
          .eq(p.field("projectKey"), projectKey)
          .and
          .eq(p.field("disabled"), 0)
      }.map(rs => ProjectRecord(p.resultName, ps.resultName)(rs)).single().apply()
    }

  // 複数ProjectIdで検索。
  def findByIds(ids: Seq[Int])(implicit io: IOContext): List[ProjectRecord] =
    withDBSession(io) { implicit session =>
      // An empty id list returns Nil at once, without sending a query to the database.
      if (ids.isEmpty) {
        Nil
      } else {
        withSQL {
          select
            .from(ProjectRecord as p)
            .leftJoin(ProjectSettingRecord as ps)
            .on(ps.field("projectId"), p.field("id"))
            .where
            .in(p.field("id"), ids)
            .and
            .eq(p.field("disabled"), 0)
            .orderBy(p.id.asc)
        }.map(rs => ProjectRecord(p.resultName, ps.resultName)(rs)).list().apply()
      }
    }

  // スペースIDで検索
  def findBySpaceId(spaceId: Int, archived: Option[Boolean])(
      implicit io: IOContext): List[ProjectRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(ProjectRecord as p)
          .leftJoin(ProjectSettingRecord as ps)
          .on(ps.field("projectId"), p.field("id"))
          .where
          .eq(p.field("spaceId"), spaceId)
          .and(archived.map { a =>
            // When archived is None, and(...) receives None and adds no condition, so archived and
            // active projects both come back; Some(true) keeps only archived projects and
            // Some(false) keeps only active ones.
            sqls.eq(p.field("archived"), a)
          })
          .and
          .eq(p.field("disabled"), 0)
          .orderBy(p.id.asc)
      }.map(rs => ProjectRecord(p.resultName, ps.resultName)(rs)).list().apply()
    }

  // ユーザがメンバーになっているプロジェクト、またはユーザが参加しているグループがメンバーとなっているプロジェクト。
  def findByUserId(userId: Int, archived: Option[Boolean] = None)(implicit io: IOContext): List[ProjectRecord] =
    withDBSession(io) { implicit session =>
      // The ids are read in a separate query first, and the main query then filters on them with
      // IN.
      val relatedProjectIds = findRelatedProjectIdsByUserId(userId)
      withSQL {
        select
          .from(ProjectRecord as p)
          .leftJoin(ProjectSettingRecord as ps)
          .on(ps.field("projectId"), p.field("id"))
          .where
          .in(p.field("id"), relatedProjectIds)
          .and(archived.map { a =>
            sqls.eq(p.field("archived"), a)
          })
          .and
          .eq(p.field("disabled"), 0)
          .orderBy(p.id.asc)
      }.map(rs => ProjectRecord(p.resultName, ps.resultName)(rs)).list().apply()
    }

  def findByUserIdAndProjectIds(userId: Int, projectIds: List[Int])(implicit io: IOContext): List[ProjectRecord] =
    withDBSession(io) { implicit session =>
      // intersect keeps only the requested ids that the user can reach; for example, related ids
      // List(3, 5, 8) and projectIds List(5, 9) give List(5), so project 9 is dropped even if it
      // exists.
      val relatedProjectIds = findRelatedProjectIdsByUserId(userId).intersect(projectIds)

      withSQL {
        select
          .from(ProjectRecord as p)
          .leftJoin(ProjectSettingRecord as ps)
          .on(ps.field("projectId"), p.field("id"))
          .where
          .in(p.field("id"), relatedProjectIds)
          .and
          .eq(p.field("disabled"), 0)
          .orderBy(p.id.asc)
      }.map(rs => ProjectRecord(p.resultName, ps.resultName)(rs)).list().apply()
    }

  /**
   * Delegates to findByPartyIds with a one-element list, so filtering and ordering are the same as
   * there.
   */
  def findByPartyId(partyId: Int, archived: Option[Boolean] = None)(implicit io: IOContext): List[ProjectRecord] =
    withDBSession(io) { implicit session =>
      findByPartyIds(List(partyId), archived)
    }

  def findByPartyIds(partyIds: List[Int], archived: Option[Boolean] = None)(implicit io: IOContext): List[ProjectRecord] =
    withDBSession(io) { implicit session =>
      // A project linked to several of the given parties appears more than once in this list, but
      // the IN filter below still returns each project row once.
      val projectIds = withSQL {
        select(pp.result.projectId)
          .from(ProjectPartyRecord as pp)
          .where
          .in(pp.partyId, partyIds)
      }.map(rs => rs.int(pp.resultName.projectId)).list().apply()
      withSQL {
        select
          .from(ProjectRecord as p)
          .leftJoin(ProjectSettingRecord as ps)
          .on(ps.field("projectId"), p.field("id"))
          .where
          .in(p.id, projectIds)
          .and(archived.map { a =>
            sqls.eq(p.field("archived"), a)
          })
          .and
          .eq(p.field("disabled"), 0)
          .orderBy(p.id.asc)
      }.map(rs => ProjectRecord(p.resultName, ps.resultName)(rs)).list().apply()
    }

  // ユーザがメンバーになっているプロジェクト、またはユーザが参加しているグループがメンバーとなっているプロジェクト。
  def findByUserIdOrderArchived(userId: Int)(implicit io: IOContext): List[ProjectRecord] =
    // Sorting by archived ascending puts active projects (false) before archived ones; within each
    // group rows follow displayOrder, and id breaks any ties.
    withDBSession(io) { implicit session =>
      val relatedProjectIds = findRelatedProjectIdsByUserId(userId)
      withSQL {
        select
          .from(ProjectRecord as p)
          .leftJoin(ProjectSettingRecord as ps)
          .on(ps.field("projectId"), p.field("id"))
          .where
          .in(p.field("id"), relatedProjectIds)
          .and
          .eq(p.field("disabled"), 0)
          .orderBy(p.archived.asc, p.displayOrder.asc, p.id.asc)
      }.map(rs => ProjectRecord(p.resultName, ps.resultName)(rs)).list().apply()
    }

  /**
   * Returns ids only, without the settings join, in ascending id order and with the same optional
   * archived filter as findBySpaceId.
   */
  def findIdsBySpaceId(spaceId: Int, archived: Option[Boolean] = None)(implicit io: IOContext): List[Int] =
    withDBSession(io) { implicit session =>
      withSQL {
        select(p.result.id)
          .from(ProjectRecord as p)
          .where
          .eq(p.spaceId, spaceId)
          .and(archived.map { a =>
            sqls.eq(p.field("archived"), a)
          })
          .and
          .eq(p.field("disabled"), 0)
          .orderBy(p.id.asc)
      }.map(rs => rs.int(p.resultName.id)).list().apply()
    }

  // 最近閲覧したプロジェクト
  def recentlyViewedProjects(userId: Int, pagination: OffsetPagination)(
      implicit io: IOContext): List[ProjectRecord] =
    withDBSession(io) { implicit session =>
      // The pagination order sets the direction on the time the recent-view entry was created, not
      // on any project column.
      val orderBy = pagination.order match {
        case Order.Ascending  => urp.created.asc
        case Order.Descending => urp.created.desc
      }
      // Because p.disabled must equal 0, a recent-view entry whose project row is absent (so the
      // joined columns are NULL) is filtered out, as is a disabled project; the offset is 0 when
      // pagination gives none, and countOrLimit caps the page size.
      withSQL {
        select
          .from(UserRecentProjectRecord as urp)
          .leftJoin(ProjectRecord as p)
          .on(urp.projectId, p.id)
          .leftJoin(ProjectSettingRecord as ps)
          .on(urp.projectId, ps.projectId)
          .where
          .eq(urp.userId, userId)
          .and
          .eq(p.disabled, 0)
          .orderBy(orderBy)
          .limit(pagination.countOrLimit)
          .offset(pagination.offset.getOrElse(0))
      }.map(rs => ProjectRecord(p.resultName, ps.resultName)(rs)).list().apply()
    }

  /**
   * Inserts the project row and then its settings row; projectLeaderCanEditProjectLeader and
   * useWikiTreeView go only to the settings table, not to the project insert.
   */
  def create(spaceId: Int,
             projectKey: String,
             disabled: Int,
             name: String,
             displayOrder: Option[Int],
             archived: Boolean,
             useGantt: Option[Boolean],
             useBurndown: Option[Boolean],
             useResolvedForChart: Option[Boolean],
             useParentChildIssue: Option[Boolean],
             projectLeaderCanEditProjectLeader: Option[Boolean],
             useWikiTreeView: Option[Boolean],
             icon: Option[String],
             textFormattingRule: Option[String],
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit io: IOContext): ProjectRecord =
    withDBSession(io) { implicit session =>
      val column = ProjectRecord.column

      // updateAndReturnGeneratedKey yields the new id as a Long, which is narrowed to Int below
      // both for the settings row and for the returned record.
      val generatedKey = withSQL {
        insert
          .into(ProjectRecord)
          .columns(
            column.spaceId,
            column.projectKey,
            column.disabled,
            column.name,
            column.displayOrder,
            column.archived,
            column.useGantt,
            column.useBurndown,
            column.useResolvedForChart,
            column.useParentChildIssue,
            column.icon,
            column.textFormattingRule,
            column.createdUserId,
            column.created,
            column.updatedUserId,
            column.updated
          )
          .values(
            spaceId,
            projectKey,
            disabled,
            name,
            displayOrder,
            archived,
            useGantt,
            useBurndown,
            useResolvedForChart,
            useParentChildIssue,
            icon,
            textFormattingRule,
            createdUserId,
            created,
            updatedUserId,
            updated
          )
      }.updateAndReturnGeneratedKey().apply()

      // The settings row can only be created after the insert, since it needs the generated
      // project id.
      val projectSetting = ProjectSettingDao.create(
        projectId = generatedKey.toInt,
        projectLeaderCanEditProjectLeader,
        useWikiTreeView,
        createdUserId,
        created,
        updatedUserId,
        updated
      )

      // The returned record is built from the arguments and the generated key rather than read
      // back from the database.
      ProjectRecord(
        id = generatedKey.toInt,
        spaceId,
        projectKey,
        disabled,
        name,
        displayOrder,
        archived,
        useGantt,
        useBurndown,
        useResolvedForChart,
        useParentChildIssue,
        projectSetting = Some(projectSetting),
        icon,
        textFormattingRule,
        createdUserId,
        created,
        updatedUserId,
        updated
      )
    }

  /**
   * Overwrites every listed column of the row whose id matches, including id itself with the same
   * value; createdUserId and created are not in the set list and so keep their stored values.
   */
  def save(record: ProjectRecord)(implicit io: IOContext): ProjectRecord =
    withDBSession(io) { implicit session =>
      val column = ProjectRecord.column

      withSQL {
        update(ProjectRecord as p)
          .set(
            column.id                  -> record.id,
            column.spaceId             -> record.spaceId,
            column.projectKey          -> record.projectKey,
            column.disabled            -> record.disabled,
            column.name                -> record.name,
            column.displayOrder        -> record.displayOrder,
            column.archived            -> record.archived,
            column.useGantt            -> record.useGantt,
            column.useBurndown         -> record.useBurndown,
            column.useResolvedForChart -> record.useResolvedForChart,
            column.useParentChildIssue -> record.useParentChildIssue,
            column.icon                -> record.icon,
            column.textFormattingRule  -> record.textFormattingRule,
            column.updatedUserId       -> record.updatedUserId,
            // updated は Timestamp として明示的にバインドする
            column.updated.->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v => (stmt, idx) =>
              // Converting through toInstant stores the absolute moment of the ZonedDateTime, so
              // its zone information is not carried into the Timestamp.
              stmt.setTimestamp(idx, Timestamp.from(v.toInstant))
            })
          )
          .where
          .eq(column.id, record.id)
      }.update().apply()

      // Acts as an upsert of the settings row: an existing row is saved and a missing one is
      // created; when record.projectSetting is None, neither branch writes anything, and the
      // result of map is discarded.
      ProjectSettingDao.findByProjectId(record.id) match {
        case Some(_) =>
          record.projectSetting.map { projectSettingRecord =>
            ProjectSettingDao.save(projectSettingRecord)
          }
        case None =>
          record.projectSetting.map(
            projectSettingRecord =>
              ProjectSettingDao.create(
                projectSettingRecord.projectId,
                projectSettingRecord.projectLeaderCanEditProjectLeader,
                projectSettingRecord.useWikiTreeView,
                projectSettingRecord.createdUserId,
                projectSettingRecord.created,
                projectSettingRecord.updatedUserId,
                projectSettingRecord.updated
            ))
      }

      // Returns the argument unchanged; nothing written above is read back into it.
      record
    }

  /**
   * Deletes only the project row by id; no settings, membership or recent-view rows are removed
   * here.
   */
  def destroy(id: Int)(implicit io: IOContext): Unit =
    withDBSession(io) { implicit session =>
      val c = ProjectRecord.column
      withSQL {
        delete.from(ProjectRecord).where.eq(c.id, id)
      }.update().apply()
    }

  // ユーザがメンバーになっているプロジェクト、またはユーザが参加しているグループがメンバーとなっているプロジェクト。
  def findIdsByUserId(userId: Int, archived: Option[Boolean] = None)(implicit io: IOContext): List[Int] =
    // Loads full rows through findByUserId and keeps only their ids, so the ids come back in
    // ascending order with disabled projects left out.
    withDBSession(io) { implicit session =>
      findByUserId(userId, archived).map { _.id }
    }

  /**
   * Membership is decided entirely by ProjectUserDao.isMemberOf; this method only opens the
   * session around that call.
   */
  def isMemberOf(projectId: Int, userId: Int)(implicit io: IOContext): Boolean =
    withDBSession(io) { implicit session =>
      ProjectUserDao.isMemberOf(projectId, userId)
    }

  /**
   * Counts only projects with disabled = 0; count returns one row even when no project matches, so
   * get yields 0 in that case.
   */
  def countBySpaceId(spaceId: Int)(implicit io: IOContext): Int =
    withDBSession(io) { implicit session =>
      withSQL {
        select(sqls"count(id)")
          .from(ProjectRecord as p)
          .where
          .eq(p.field("spaceId"), spaceId)
          .and
          .eq(p.field("disabled"), 0)
      }.map(rs => rs.int(1)).single().apply().get
    }

  /**
   * Unlike findByKey, this check ignores disabled, so a disabled project that holds the key still
   * makes the result true; first() stops after the first matching row.
   */
  def existByKey(spaceId: Int, projectKey: String)(implicit io: IOContext): Boolean =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(ProjectRecord as p)
          .where
          .eq(p.field("spaceId"), spaceId)
          .and
          .eq(p.field("projectKey"), projectKey)
      }.map(rs => rs.int(p.resultName.id)).first().apply().isDefined
    }

  // 同じプロジェクトキーを持つプロジェクトの disabled の最大値
  def maxDisabled(spaceId: Int, projectKey: String)(implicit io: IOContext): Int =
    // Considers every row in the space that has this key, whatever its disabled value, and returns
    // the largest disabled value among them.
    withDBSession(io) { implicit session =>
      withSQL {
        select(sqls"max(disabled)")
          .from(ProjectRecord as p)
          .where
          .eq(p.field("spaceId"), spaceId)
          .and
          .eq(p.field("projectKey"), projectKey)
      }.map(rs => rs.int(1)).single().apply().get
    }

  /**
   * UNION removes duplicates, so a project the user reaches both directly and through one or more
   * parties appears once; the result column is read through pu's result name because a union takes
   * its column names from its first select.
   */
  private def findRelatedProjectIdsByUserId(userId: Int)(implicit session: DBSession): List[Int] =
    withSQL {
      select(pu.result.projectId)
        .from(ProjectUserRecord as pu)
        .where
        .eq(pu.userId, userId)
        .union(
          select(pp.result.projectId)
            .from(ProjectPartyRecord as pp)
            .innerJoin(PartyUserRecord as pau)
            .on(pp.partyId, pau.partyId)
            .where
            .eq(pau.userId, userId)
        )
    }.map(rs => rs.int(pu.resultName.projectId)).list().apply()

}
