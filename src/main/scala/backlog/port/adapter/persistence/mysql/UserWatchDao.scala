/*
 * Reads and writes user watch rows with scalikejdbc, and every public method runs its SQL inside
 * withDBSession for the given IOContext. Single-row lookups match by id, by user and issue, or by
 * issue, project and user. The list and count queries join each watch to its issue and to that
 * issue's most recently updated comment, so they can sort and filter on the latest activity time
 * (the comment's updated time, else the issue's). Whether a watch counts as read comes from
 * comparing that activity time with the watch's lastCheckedTime or lastNoticeCheckedTime, which
 * markAsRead and markAsChecked set to the current time.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.domain.model.time.Now
import backlog.domain.model.watch.WatchType
import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.{CommentRecord, IssueRecord, UserWatchRecord}
import backlog.support.{IOContext, Order}

import scalikejdbc._

object UserWatchDao extends DaoOnJDBC {

  /**
   * Query aliases shared by all methods. c and cc both alias the comment table; the latest-comment
   * subquery writes "comment cc" literally, so cc's alias must remain "cc" for its column
   * references to resolve.
   */
  val uw = UserWatchRecord.syntax("uw")
  val c = CommentRecord.syntax("c")
  val cc = CommentRecord.syntax("cc")
  val i = IssueRecord.syntax("i")

  /**
   * Looks up one watch by primary key and returns None when no row matches.
   */
  def find(watchId: Int)(
      implicit io: IOContext
  ): Option[UserWatchRecord] = withDBSession(io) { implicit session =>
    withSQL[UserWatchRecord] {
      select.from(UserWatchRecord as uw).where.eq(uw.id, watchId)
    }.map(UserWatchRecord(uw.resultName)).single().apply()
  }

  /**
   * Filters on user and issue only, ignoring project and watch type, and expects at most one row.
   */
  def findByUserAndIssue(userId: Int, issueId: Int)(
      implicit io: IOContext
  ): Option[UserWatchRecord] = withDBSession(io) { implicit session =>
    withSQL[UserWatchRecord] {
      select
        .from(UserWatchRecord as uw)
        .where
        .eq(uw.userId, userId)
        .and
        .eq(uw.issueId, issueId)
    }.map(UserWatchRecord(uw.resultName)).single().apply()
  }

  /**
   * Same single-row lookup as findByUserAndIssue but also requires the project to match.
   */
  def find(issueId: Int, projectId: Int, userId: Int)(
      implicit io: IOContext
  ): Option[UserWatchRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(UserWatchRecord as uw)
        .where
        .eq(uw.issueId, issueId)
        .and
        .eq(uw.projectId, projectId)
        .and
        .eq(uw.userId, userId)
    }.map(UserWatchRecord(uw.resultName)).single().apply()
  }

  /**
   * Passes None for the project list, so the shared query adds no project condition at all.
   */
  def findByUserId(
      userId: Int,
      issueId: List[Int],
      resourceAlreadyRead: Option[Boolean],
      sort: String,
      order: Order,
      offset: Option[Int],
      count: Int
  )(implicit io: IOContext): List[UserWatchRecord] = withDBSession(io) { _ =>
    findByUserIdAndProjectIds(
      userId,
      None,
      issueId,
      resourceAlreadyRead,
      sort,
      order,
      offset,
      count
    )
  }

  /**
   * Wraps projectIds in Some, so the shared query always restricts watches to these projects.
   */
  def findByUserIdAndProjectIds(
      userId: Int,
      projectIds: List[Int],
      issueId: List[Int],
      resourceAlreadyRead: Option[Boolean],
      sort: String,
      order: Order,
      offset: Option[Int],
      count: Int
  )(implicit io: IOContext): List[UserWatchRecord] =
    withDBSession(io) { _ =>
      findByUserIdAndProjectIds(
        userId,
        Some(projectIds),
        issueId,
        resourceAlreadyRead,
        sort,
        order,
        offset,
        count
      )
    }

  /**
   * Shared list query for both public variants; the Option parameter type is what tells this
   * overload apart from the public one.
   */
  private def findByUserIdAndProjectIds(
      userId: Int,
      projectIds: Option[List[Int]],
      issueId: List[Int],
      resourceAlreadyRead: Option[Boolean],
      sort: String,
      order: Order,
      offset: Option[Int],
      count: Int
  )(implicit io: IOContext): List[UserWatchRecord] = withDBSession(io) {
    implicit session =>
      // Chooses the ORDER BY expression. "created" and "updated" sort on the watch's own columns,
      // and any other value sorts on latest activity. For example, an issue updated at 09:00 whose
      // newest comment was updated at 12:00 sorts at 12:00, and with no comment it sorts at 09:00.
      val sortColumn = sort match {
        case "created" => uw.field("created")
        case "updated" => uw.field("updated")
        case _ =>
          sqls"(case when ${c.field("updated")} is null then ${i.field("updated")} else ${c.field("updated")} end)"
      }
      // The inner join drops watches whose issue row is gone. The left join keeps issues with no
      // comments, whose c columns are then null and make the case expressions fall back to the
      // issue's updated time. Only issue-type watches are returned, with count rows after skipping
      // offset (0 when absent).
      withSQL {
        select
          .from(UserWatchRecord as uw)
          .innerJoin(IssueRecord as i)
          .on(uw.issueId, i.id)
          // joins only the latest comment of each issue
          .leftJoin(CommentRecord as c)
          .on(
            sqls"${i.id} = ${c.issueId} and not exists(select 1 from comment cc where ${c.issueId} = ${cc.issueId} and ${c.updated} < ${cc.updated})"
          )
          .where
          .eq(uw.userId, userId)
          .and(projectIds match {
            // A None condition is skipped by the builder, so no project filter is added.
            case Some(ids) => Some(sqls.in(uw.projectId, ids))
            case None      => None
          })
          .and
          .eq(uw.typeId, WatchType.Issue.value)
          .and(
            if (issueId.isEmpty) None else Some(sqls.in(uw.issueId, issueId))
          )
          .map { (sql: ConditionSQLBuilder[UserWatchRecord]) =>
            // Some(true) keeps read watches, where activity is earlier than lastCheckedTime, and
            // Some(false) keeps unread ones. A comment updated at 10:00 with lastCheckedTime 11:00
            // is read. A null lastCheckedTime makes the comparison null, so that watch is excluded
            // either way.
            resourceAlreadyRead match {
              case None => sql
              case Some(r) => {
                val op = if (r) sqls"<" else sqls">="
                sql.and.append(
                  sqls"case when ${c.field("updated")} is null then ${i
                    .field("updated")} else ${c.field("updated")} end ${op} ${uw
                    .field("lastCheckedTime")}"
                )
              }
            }
          }
          .orderBy(order match {
            // Applies the chosen direction to the sort expression from above.
            case Order.Ascending  => sortColumn.asc
            case Order.Descending => sortColumn.desc
          })
          .limit(count)
          .offset(offset.getOrElse(0))
      }.map(UserWatchRecord(uw.resultName))
        .list()
        .apply()
  }

  /**
   * Counts a user's watches with the same issue and latest-comment joins, but without the
   * watch-type or project filter. When both flags are given, optAlreadyRead takes precedence.
   */
  def countByUserId(
      userId: Int,
      optAlreadyRead: Option[Boolean],
      optResourceAlreadyRead: Option[Boolean]
  )(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    withSQL {
      select(sqls.count)
        .from(UserWatchRecord as uw)
        .innerJoin(IssueRecord as i)
        .on(uw.issueId, i.id)
        // joins only the latest comment of each issue
        .leftJoin(CommentRecord as c)
        .on(
          sqls"${i.id} = ${c.issueId} and not exists(select 1 from comment cc where ${c.issueId} = ${cc.issueId} and ${c.updated} < ${cc.updated})"
        )
        .where
        .eq(uw.userId, userId)
        .map { (sql: ConditionSQLBuilder[Int]) =>
          (optAlreadyRead, optResourceAlreadyRead) match {
            // Compares activity with lastNoticeCheckedTime, falling back to the watch's updated
            // time when that is null, so a watch is never dropped for lacking a notice check.
            case (Some(alreadyRead), _) => {
              val op = if (alreadyRead) sqls"<" else sqls">="
              sql.and
                .append(
                  sqls"case when ${c.field("updated")} is null then ${i.field("updated")} else ${c.field("updated")} end ${op} case when ${uw
                    .field("lastNoticeCheckedTime")} is null then ${uw.field("updated")} else ${uw
                    .field("lastNoticeCheckedTime")} end"
                )
            }
            // Reached only when optAlreadyRead is None; this uses the same lastCheckedTime test as
            // the list query.
            case (_, Some(resourceAlreadyRead)) => {
              val op = if (resourceAlreadyRead) sqls"<" else sqls">="
              sql.and
                .append(
                  sqls"case when ${c.field("updated")} is null then ${i.field("updated")} else ${c.field("updated")} end ${op} ${uw
                    .field("lastCheckedTime")}"
                )
            }
            // With neither flag set, every watch of the user joined to an existing issue is
            // counted.
            case _ => sql
          }
        }
    }.map(rs => rs.int(1)).single().apply().get
  }

  /**
   * Inserts one watch and builds the returned record from the arguments plus the generated key,
   * narrowed to Int, without re-reading the row.
   */
  def create(
      userId: Int,
      projectId: Int,
      typeId: Int,
      issueId: Int,
      lastNoticeCheckedTime: Option[ZonedDateTime] = None,
      lastCheckedTime: Option[ZonedDateTime] = None,
      note: Option[String] = None,
      createdUserId: Option[Int] = None,
      created: ZonedDateTime,
      updatedUserId: Option[Int] = None,
      updated: ZonedDateTime
  )(implicit io: IOContext): UserWatchRecord = withDBSession(io) {
    implicit session =>
      val column = UserWatchRecord.column
      val generatedKey = withSQL {
        insert
          .into(UserWatchRecord)
          .columns(
            column.userId,
            column.projectId,
            column.typeId,
            column.issueId,
            column.lastNoticeCheckedTime,
            column.lastCheckedTime,
            column.note,
            column.createdUserId,
            column.created,
            column.updatedUserId,
            column.updated
          )
          .values(
            userId,
            projectId,
            typeId,
            issueId,
            lastNoticeCheckedTime,
            lastCheckedTime,
            note,
            createdUserId,
            created,
            updatedUserId,
            updated
          )
      }.updateAndReturnGeneratedKey.apply()

      UserWatchRecord(
        id = generatedKey.toInt,
        userId = userId,
        projectId = projectId,
        typeId = typeId,
        issueId = issueId,
        lastNoticeCheckedTime = lastNoticeCheckedTime,
        lastCheckedTime = lastCheckedTime,
        note = note,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
  }

  /**
   * Overwrites every column of the row whose id matches, including id itself. It returns the
   * record it was given whether or not any row was updated.
   */
  def save(record: UserWatchRecord)(implicit io: IOContext): UserWatchRecord =
    withDBSession(io) { implicit session =>
      val column = UserWatchRecord.column
      withSQL {
        update(UserWatchRecord as uw)
          .set(
            column.id -> record.id,
            column.userId -> record.userId,
            column.projectId -> record.projectId,
            column.typeId -> record.typeId,
            column.issueId -> record.issueId,
            column.lastNoticeCheckedTime -> record.lastNoticeCheckedTime,
            column.lastCheckedTime -> record.lastCheckedTime,
            column.note -> record.note,
            column.createdUserId -> record.createdUserId,
            column.created -> record.created,
            column.updatedUserId -> record.updatedUserId,
            column.updated -> record.updated
          )
          .where
          .eq(column.id, record.id)
      }.update().apply()
      record
    }

  /**
   * Deletes by id; a missing id updates zero rows and raises no error.
   */
  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) {
    implicit session =>
      val column = UserWatchRecord.column
      withSQL {
        delete.from(UserWatchRecord).where.eq(column.id, id)
      }.update().apply()
  }

  /**
   * Stamps lastNoticeCheckedTime with the current time on all of the user's watches and returns
   * how many rows changed.
   */
  def markAsChecked(userId: Int)(implicit io: IOContext): Int = {
    val column = UserWatchRecord.column
    withDBSession(io) { implicit session =>
      withSQL {
        update(UserWatchRecord as uw)
          .set(column.lastNoticeCheckedTime -> Now.zonedDateTime())
          .where
          .eq(column.userId, userId)
      }.update().apply()
    }
  }

  /**
   * Stamps lastCheckedTime on one watch, so list queries filtering on read state treat earlier
   * activity as read. Returns 0 when the id does not exist.
   */
  def markAsRead(watchId: Int)(implicit io: IOContext): Int = {
    val column = UserWatchRecord.column
    withDBSession(io) { implicit session =>
      withSQL {
        update(UserWatchRecord as uw)
          .set(column.lastCheckedTime -> Now.zonedDateTime())
          .where
          .eq(column.id, watchId)
      }.update().apply()
    }
  }

}
