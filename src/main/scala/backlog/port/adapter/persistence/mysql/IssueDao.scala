/*
 * Reads and writes the issue table through scalikejdbc, each method running its SQL inside
 * withDBSession on the given IOContext and returning records, ids or counts directly. The table
 * aliases declared first are shared by every query and by the private helpers that build SQL
 * fragments (projectIdsOfSpace, watchedBy, children, parentChildCondition, conditions, ordering).
 * A fragment that refers to i.id is therefore only valid inside a query over IssueRecord as i.
 * findByQuery, findIdsByQuery and countByQuery share the conditions builder, and the first two
 * also share ordering and paging, so their results agree for the same arguments.
 * updateFirstComponent and updateFirstVersion rebuild the first-category and first-version columns
 * from the link tables.
 */
package backlog.port.adapter.persistence.mysql

import java.time.{ LocalDate, LocalTime, ZoneId, ZonedDateTime }

import backlog.domain.model.issue.{ IssueSort, ParentChildIssueCondition }
import backlog.domain.model.project.Status
import backlog.domain.model.watch.WatchType
import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record._
import backlog.support.{ IOContext, Order }
import scalikejdbc._
import scalikejdbc.jsr310._

/**
 * The issue table. The first category, version and milestone of an issue are kept in its
 * COMPONENT_ID, AFFECTED_VERSION_ID and FIXED_VERSION_ID columns; all of them are in the link
 * tables. "Not closed" means a status other than Closed.
 */
object IssueDao extends DaoOnJDBC {

  /**
   * Alias of the issue table in every query here; watchedBy, children and the correlated
   * subqueries in conditions and ordering compare against i.id, so they work only inside a query
   * over this alias.
   */
  val i  = IssueRecord.syntax("i")
  /** Alias of the child issues in correlated subqueries. */
  val ci = IssueRecord.syntax("ci")
  /**
   * Aliases of the other tables, used in joins and in correlated subqueries that refer back to the
   * issue alias i.
   */
  val p  = ProjectRecord.syntax("p")
  val ic = IssueComponentRecord.syntax("ic")
  val iv = IssueVersionRecord.syntax("iv")
  val im = IssueMilestoneRecord.syntax("im")
  val c  = ComponentRecord.syntax("c")
  val v  = VersionRecord.syntax("v")
  val it = IssueTypeRecord.syntax("it")
  val u  = UserRecord.syntax("u")
  val a  = AttachmentRecord.syntax("a")
  val sf = IssueSharedFileLinkRecord.syntax("sf")
  val uw = UserWatchRecord.syntax("uw")

  /**
   * Numeric id of the Closed status; the not-closed filters compare statusId to it with ne, and in
   * SQL a row with a NULL status fails that test, so it is left out as well.
   */
  private val closed = Status.Closed.id

  /**
   * single() returns None when no issue has the id.
   */
  def find(id: Int)(implicit io: IOContext): Option[IssueRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(IssueRecord as i).where.eq(i.id, id)
    }.map(IssueRecord(i.resultName)).single().apply()
  }

  /**
   * single() throws if two rows match, so the project and key pair is expected to name one issue.
   */
  def findByKey(projectId: Int, keyId: Int)(implicit io: IOContext): Option[IssueRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(IssueRecord as i).where.eq(i.projectId, projectId).and.eq(i.keyId, keyId)
    }.map(IssueRecord(i.resultName)).single().apply()
  }

  /** The issues in the order of the given ids; ids of no issue are skipped. */
  def findByIds(ids: Seq[Int])(implicit io: IOContext): List[IssueRecord] =
    // An empty list returns Nil without a query.
    if (ids.isEmpty) Nil
    else withDBSession(io) { implicit session =>
      val found = withSQL {
        select.from(IssueRecord as i).where.in(i.id, ids)
      }.map(IssueRecord(i.resultName)).list().apply().map(r => r.id -> r).toMap
      // Rebuilds the caller's order from the map: distinct drops repeats and flatMap(found.get)
      // skips ids with no issue. Example: ids 5, 3, 5, 9 with no issue 9 give the records of 5
      // then 3.
      ids.distinct.toList.flatMap(found.get)
    }

  /** The given ids that are ids of issues. */
  def findIdsByIds(ids: Seq[Int])(implicit io: IOContext): List[Int] =
    // An empty list returns Nil without a query.
    if (ids.isEmpty) Nil
    else withDBSession(io) { implicit session =>
      // There is no ORDER BY, so the ids come in the database's order, and a repeated input id
      // appears once.
      withSQL {
        select(i.id).from(IssueRecord as i).where.in(i.id, ids)
      }.map(_.int(1)).list().apply()
    }

  /**
   * True only when the issue exists and belongs to that project; an id of another project gives
   * false.
   */
  def exist(projectId: Int, issueId: Int)(implicit io: IOContext): Boolean = withDBSession(io) { implicit session =>
    withSQL {
      select(i.id).from(IssueRecord as i).where.eq(i.id, issueId).and.eq(i.projectId, projectId)
    }.map(_.int(1)).single().apply().isDefined
  }

  /** `PROJECTKEY-keyId`, from the issue's project. */
  def getIssueKey(id: Int)(implicit io: IOContext): Option[String] = withDBSession(io) { implicit session =>
    // Inner join, so an issue whose project row is absent yields None. Example: project key BLG
    // and keyId 12 give BLG-12.
    withSQL {
      select(p.projectKey, i.keyId).from(IssueRecord as i).innerJoin(ProjectRecord as p).on(p.id, i.projectId).where.eq(i.id, id)
    }.map(rs => s"${rs.string(1)}-${rs.int(2)}").single().apply()
  }

  def countBySpaceId(spaceId: Int)(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    withSQL {
      // Filters through a subquery of the space's project ids rather than a join; a space with no
      // projects counts 0.
      select(sqls.count).from(IssueRecord as i).where.in(i.projectId, projectIdsOfSpace(spaceId))
    }.map(_.int(1)).single().apply().getOrElse(0)
  }

  def countByProjectId(projectId: Int)(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    withSQL {
      select(sqls.count).from(IssueRecord as i).where.eq(i.projectId, projectId)
    }.map(_.int(1)).single().apply().getOrElse(0)
  }

  /**
   * Scoped to the project as well as the type, ascending by id.
   */
  def findIdsByIssueTypeId(projectId: Int, issueTypeId: Int)(implicit io: IOContext): List[Int] = withDBSession(io) { implicit session =>
    withSQL {
      select(i.id).from(IssueRecord as i).where.eq(i.projectId, projectId).and.eq(i.issueTypeId, issueTypeId).orderBy(i.id)
    }.map(_.int(1)).list().apply()
  }

  // ---- the issues of a user (newest update first)

  /** Not closed issues that the user created or is assigned to, in every project. */
  def findNotClosedIssueByCreatedOrAssigned(userId: Int)(implicit io: IOContext): List[IssueRecord] = withDBSession(io) { implicit session =>
    // The OR is bracketed so that it sits inside the AND with the status test; without the
    // brackets, issues the user created would match even when closed. Ties on updated are broken
    // by the higher id, which keeps the order stable.
    withSQL {
      select.from(IssueRecord as i)
        .where.ne(i.statusId, closed)
        .and.withRoundBracket(_.eq(i.createdUserId, userId).or.eq(i.assignerId, userId))
        .orderBy(i.updated.desc, i.id.desc)
    }.map(IssueRecord(i.resultName)).list().apply()
  }

  /**
   * Unlike findNotClosedIssueByCreatedOrAssigned, limited to the given projects.
   */
  def findNotClosedByCreated(userId: Int, projectIds: Seq[Int])(implicit io: IOContext): List[IssueRecord] =
    notClosedOfUser(i.createdUserId, userId, projectIds)

  def findNotClosedByAssigned(userId: Int, projectIds: Seq[Int])(implicit io: IOContext): List[IssueRecord] =
    notClosedOfUser(i.assignerId, userId, projectIds)

  def countNotClosedByCreated(userId: Int, projectIds: Seq[Int])(implicit io: IOContext): Int =
    countNotClosedOfUser(i.createdUserId, userId, projectIds)

  def countNotClosedByAssigned(userId: Int, projectIds: Seq[Int])(implicit io: IOContext): Int =
    countNotClosedOfUser(i.assignerId, userId, projectIds)

  private def notClosedOfUser(userColumn: SQLSyntax, userId: Int, projectIds: Seq[Int])(implicit io: IOContext): List[IssueRecord] =
    // An empty project list means no project, not every project: the result is Nil without a
    // query.
    if (projectIds.isEmpty) Nil
    else withDBSession(io) { implicit session =>
      withSQL {
        select.from(IssueRecord as i)
          .where.eq(userColumn, userId).and.ne(i.statusId, closed).and.in(i.projectId, projectIds)
          .orderBy(i.updated.desc, i.id.desc)
      }.map(IssueRecord(i.resultName)).list().apply()
    }

  private def countNotClosedOfUser(userColumn: SQLSyntax, userId: Int, projectIds: Seq[Int])(implicit io: IOContext): Int =
    // As in notClosedOfUser, an empty project list gives 0 without a query.
    if (projectIds.isEmpty) 0
    else withDBSession(io) { implicit session =>
      withSQL {
        select(sqls.count).from(IssueRecord as i)
          .where.eq(userColumn, userId).and.ne(i.statusId, closed).and.in(i.projectId, projectIds)
      }.map(_.int(1)).single().apply().getOrElse(0)
    }

  /** The issues that the user watches. */
  def findMyWatchingIssue(userId: Int)(implicit io: IOContext): List[IssueRecord] = withDBSession(io) { implicit session =>
    // Covers every project the user watches issues in, newest update first with the id as
    // tie-break.
    withSQL {
      select.from(IssueRecord as i).where(watchedBy(userId)).orderBy(i.updated.desc, i.id.desc)
    }.map(IssueRecord(i.resultName)).list().apply()
  }

  def countMyWatchingIssue(userId: Int)(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    withSQL {
      select(sqls.count).from(IssueRecord as i).where(watchedBy(userId))
    }.map(_.int(1)).single().apply().getOrElse(0)
  }

  /**
   * Correlated EXISTS over the user's watch rows whose type is Issue and whose issueId is i.id; a
   * watch row of another type for the same id does not count.
   */
  private def watchedBy(userId: Int): SQLSyntax =
    sqls.exists(select(sqls"1").from(UserWatchRecord as uw)
      .where.eq(uw.issueId, i.id).and.eq(uw.userId, userId).and.eq(uw.typeId, WatchType.Issue.value).toSQLSyntax)

  def recentlyCreatedIssues(projectId: Int, count: Int)(implicit io: IOContext): List[IssueRecord] = withDBSession(io) { implicit session =>
    withSQL {
      // limit caps the rows at count; issues created at the same time come higher id first.
      select.from(IssueRecord as i).where.eq(i.projectId, projectId).orderBy(i.created.desc, i.id.desc).limit(count)
    }.map(IssueRecord(i.resultName)).list().apply()
  }

  // ---- parent and child issues

  /** The children of the issue with one of the statuses (any status when none is given), by id. */
  def findChildIssues(parentIssueId: Int, status: Seq[Int], offset: Option[Int], count: Int)(implicit io: IOContext): List[IssueRecord] =
    // No offset starts at the first row. Offset counts rows, not pages: offset 20 with count 10
    // gives the 21st to 30th child by id. An empty status list drops the status test.
    withDBSession(io) { implicit session =>
      withSQL {
        select.from(IssueRecord as i)
          .where.eq(i.parentIssueId, parentIssueId)
          .and(if (status.isEmpty) None else Some(sqls.in(i.statusId, status)))
          .orderBy(i.id).limit(count).offset(offset.getOrElse(0))
      }.map(IssueRecord(i.resultName)).list().apply()
    }

  /**
   * Counts children in every status; the overload below counts those in one status.
   */
  def countChildIssues(id: Int)(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    withSQL {
      select(sqls.count).from(IssueRecord as i).where.eq(i.parentIssueId, id)
    }.map(_.int(1)).single().apply().getOrElse(0)
  }

  def countChildIssues(id: Int, statusId: Int)(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    withSQL {
      select(sqls.count).from(IssueRecord as i).where.eq(i.parentIssueId, id).and.eq(i.statusId, statusId)
    }.map(_.int(1)).single().apply().getOrElse(0)
  }

  /** Whether the issue has a parent. */
  def isChildIssue(issueId: Int)(implicit io: IOContext): Boolean = withDBSession(io) { implicit session =>
    // False both when the issue has no parent and when no issue has the id.
    withSQL {
      select(i.id).from(IssueRecord as i).where.eq(i.id, issueId).and.isNotNull(i.parentIssueId)
    }.map(_.int(1)).single().apply().isDefined
  }

  /** The children of the issues, by id in the given order. */
  def findByParentIssueIds(ids: Seq[Int], order: Order)(implicit io: IOContext): List[IssueRecord] =
    // An empty id list returns Nil without a query; direct turns the order into ascending or
    // descending on the child's id.
    if (ids.isEmpty) Nil
    else withDBSession(io) { implicit session =>
      withSQL {
        select.from(IssueRecord as i).where.in(i.parentIssueId, ids).orderBy(direct(i.id, order))
      }.map(IssueRecord(i.resultName)).list().apply()
    }

  /**
   * The issues of the project that meet the parent/child condition of code `parentChild`
   * (ParentChildIssueCondition.id), below maxId, limited to `ids` when some are given, newest
   * first.
   */
  def findByParentChild(projectId: Int, parentChild: Int, maxId: Option[Int], count: Int, ids: Seq[Int])(
    implicit io: IOContext
  ): List[IssueRecord] = withDBSession(io) { implicit session =>
    // Each optional condition that is None drops out of the AND: an unknown code, no maxId and
    // empty ids each leave that filter off. maxId is exclusive, which suits paging from newest
    // down: with maxId 100 the page starts at id 99 or lower.
    withSQL {
      select.from(IssueRecord as i)
        .where.eq(i.projectId, projectId)
        .and(parentChildCondition(parentChild))
        .and(maxId.map(sqls.lt(i.id, _)))
        .and(if (ids.isEmpty) None else Some(sqls.in(i.id, ids)))
        .orderBy(i.id.desc).limit(count)
    }.map(IssueRecord(i.resultName)).list().apply()
  }

  /** Issues with neither a parent nor a child, as findByParentChild. */
  def findLonelyIssue(projectId: Int, maxId: Option[Int], count: Int, ids: Seq[Int])(implicit io: IOContext): List[IssueRecord] =
    // Passes the LonelyIssue code, so parentChildCondition adds both the no-parent and the
    // no-child tests.
    findByParentChild(projectId, ParentChildIssueCondition.LonelyIssue.id, maxId, count, ids)

  /** Removes the parent of every issue of the project. */
  def clearAllParentsByProjectId(projectId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = IssueRecord.column
    withSQL {
      // The isNotNull test limits the write to issues that have a parent; the project test keeps
      // other projects untouched.
      update(IssueRecord).set(column.parentIssueId -> None).where.eq(column.projectId, projectId).and.isNotNull(column.parentIssueId)
    }.update().apply()
  }

  /**
   * Correlated subquery over the ci alias for issues whose parent is i; using ci rather than i
   * keeps the inner table from hiding the outer one.
   */
  private def children: SQLSyntax = select(sqls"1").from(IssueRecord as ci).where.eq(ci.parentIssueId, i.id).toSQLSyntax

  private def parentChildCondition(code: Int): Option[SQLSyntax] = {
    import ParentChildIssueCondition._
    // Matches the code against the five known conditions. NotChildIssue and ChildIssue test the
    // issue's own parent column, ParentIssue needs at least one child, and LonelyIssue needs no
    // parent and no child. All and any unknown code give None, meaning no filter.
    Seq(All, NotChildIssue, ChildIssue, LonelyIssue, ParentIssue).find(_.id == code) match {
      case Some(NotChildIssue) => Some(sqls.isNull(i.parentIssueId))
      case Some(ChildIssue)    => Some(sqls.isNotNull(i.parentIssueId))
      case Some(LonelyIssue)   => Some(sqls.isNull(i.parentIssueId).and(sqls.notExists(children)))
      case Some(ParentIssue)   => Some(sqls.exists(children))
      case _                   => None
    }
  }

  // ---- the first category and version of issues

  /** Issues of the project whose first category is the category or that are linked to it. */
  def findIdsByComponentId(projectId: Int, categoryId: Int)(implicit io: IOContext): List[Int] = withDBSession(io) { implicit session =>
    // The bracketed OR stays inside the project test; an issue with the category both as first
    // category and as a link is one row of i, so it appears once.
    withSQL {
      select(i.id).from(IssueRecord as i)
        .where.eq(i.projectId, projectId)
        .and.withRoundBracket(_.eq(i.componentId, categoryId).or.in(i.id, select(ic.issueId).from(IssueComponentRecord as ic).where.eq(ic.linkId, categoryId)))
        .orderBy(i.id)
    }.map(_.int(1)).list().apply()
  }

  /** Issues of the project whose first version is the version or that are linked to it. */
  def findIdsByVersionId(projectId: Int, versionId: Int)(implicit io: IOContext): List[Int] = withDBSession(io) { implicit session =>
    // affectedVersionId holds the first version; the bracket and single appearance per issue work
    // as in findIdsByComponentId.
    withSQL {
      select(i.id).from(IssueRecord as i)
        .where.eq(i.projectId, projectId)
        .and.withRoundBracket(_.eq(i.affectedVersionId, versionId).or.in(i.id, select(iv.issueId).from(IssueVersionRecord as iv).where.eq(iv.linkId, versionId)))
        .orderBy(i.id)
    }.map(_.int(1)).list().apply()
  }

  /**
   * Sets the first category of the issues again: the linked category that still exists and comes
   * first by display order and id (the order in which an issue's categories are read), or none.
   */
  def updateFirstComponent(ids: Seq[Int])(implicit io: IOContext): Unit =
    // Raw SQL because the new value is a correlated subquery on the outer table name rather than
    // an alias. An issue with no link to an existing category gets NULL, since the subquery yields
    // no row. Example: links to category 7 (display order 2) and category 9 (display order 1) set
    // componentId 9. An empty id list skips the update.
    if (ids.nonEmpty) withDBSession(io) { implicit session =>
      val column = IssueRecord.column
      sql"""update ${IssueRecord.table} set ${column.componentId} = (
              select ${ic.linkId} from ${IssueComponentRecord as ic} inner join ${ComponentRecord as c} on ${c.id} = ${ic.linkId}
              where ${ic.issueId} = ${IssueRecord.table}.${column.id} order by ${c.displayOrder}, ${c.id} limit 1)
            where ${sqls.in(column.id, ids)}""".update().apply()
    }

  /** As updateFirstComponent, for the first version. */
  def updateFirstVersion(ids: Seq[Int])(implicit io: IOContext): Unit =
    // Same shape over version links, writing only affectedVersionId; the milestone column
    // fixedVersionId is not touched here.
    if (ids.nonEmpty) withDBSession(io) { implicit session =>
      val column = IssueRecord.column
      sql"""update ${IssueRecord.table} set ${column.affectedVersionId} = (
              select ${iv.linkId} from ${IssueVersionRecord as iv} inner join ${VersionRecord as v} on ${v.id} = ${iv.linkId}
              where ${iv.issueId} = ${IssueRecord.table}.${column.id} order by ${v.displayOrder}, ${v.id} limit 1)
            where ${sqls.in(column.id, ids)}""".update().apply()
    }

  // ---- search

  /**
   * The issues of the space that meet every given condition (see conditions), sorted by `sort`
   * in `order` then by id, or by the position in `orderIds` when some are given and custom
   * fields are enabled (useAttribute), one page of `count` from `offset`.
   */
  def findByQuery(spaceId: Int, projectId: Seq[Int], issueTypeId: Seq[Int], categoryId: Seq[Int], versionId: Seq[Int],
    milestoneId: Seq[Int], status: Seq[Int], priority: Seq[Int], assigneeId: Seq[Int], createdUserId: Seq[Int],
    resolution: Seq[Int], createdFrom: Option[ZonedDateTime], createdTo: Option[ZonedDateTime],
    updatedFrom: Option[ZonedDateTime], updatedTo: Option[ZonedDateTime], startDateFrom: Option[LocalDate],
    startDateTo: Option[LocalDate], dueDateFrom: Option[LocalDate], dueDateTo: Option[LocalDate],
    parentChild: ParentChildIssueCondition, attachment: Option[Boolean], sharedFile: Option[Boolean], sort: IssueSort,
    order: Order, keyword: Option[String], ids: Seq[Int], orderIds: Seq[Int], parentIssueId: Seq[Int], offset: Option[Int],
    count: Int, useAttribute: Boolean)(implicit io: IOContext): List[IssueRecord] = withDBSession(io) { implicit session =>
    // conditions always includes the space test, so the where clause is never empty; offset counts
    // rows from the start of the sorted result.
    withSQL {
      select.from(IssueRecord as i)
        .where(conditions(spaceId, projectId, issueTypeId, categoryId, versionId, milestoneId, status, priority, assigneeId,
          createdUserId, resolution, createdFrom, createdTo, updatedFrom, updatedTo, startDateFrom, startDateTo, dueDateFrom,
          dueDateTo, parentChild, attachment, sharedFile, ids, parentIssueId))
        .orderBy(ordering(sort, order, orderIds, useAttribute): _*)
        .limit(count).offset(offset.getOrElse(0))
    }.map(IssueRecord(i.resultName)).list().apply()
  }

  /** The ids of the issues that findByQuery returns. */
  def findIdsByQuery(spaceId: Int, projectId: Seq[Int], issueTypeId: Seq[Int], categoryId: Seq[Int], versionId: Seq[Int],
    milestoneId: Seq[Int], status: Seq[Int], priority: Seq[Int], assigneeId: Seq[Int], createdUserId: Seq[Int],
    resolution: Seq[Int], createdFrom: Option[ZonedDateTime], createdTo: Option[ZonedDateTime],
    updatedFrom: Option[ZonedDateTime], updatedTo: Option[ZonedDateTime], startDateFrom: Option[LocalDate],
    startDateTo: Option[LocalDate], dueDateFrom: Option[LocalDate], dueDateTo: Option[LocalDate],
    parentChild: ParentChildIssueCondition, attachment: Option[Boolean], sharedFile: Option[Boolean], sort: IssueSort,
    order: Order, keyword: Option[String], ids: Seq[Int], orderIds: Seq[Int], parentIssueId: Seq[Int], offset: Option[Int],
    count: Int, customFieldEnable: Boolean)(implicit io: IOContext): List[Int] = withDBSession(io) { implicit session =>
    // customFieldEnable plays the part of useAttribute in findByQuery; passing the same value
    // keeps these ids in the same order as the records there.
    withSQL {
      select(i.id).from(IssueRecord as i)
        .where(conditions(spaceId, projectId, issueTypeId, categoryId, versionId, milestoneId, status, priority, assigneeId,
          createdUserId, resolution, createdFrom, createdTo, updatedFrom, updatedTo, startDateFrom, startDateTo, dueDateFrom,
          dueDateTo, parentChild, attachment, sharedFile, ids, parentIssueId))
        .orderBy(ordering(sort, order, orderIds, customFieldEnable): _*)
        .limit(count).offset(offset.getOrElse(0))
    }.map(_.int(1)).list().apply()
  }

  /** The number of issues that meet the conditions of findByQuery, over all pages. */
  def countByQuery(spaceId: Int, projectId: Seq[Int], issueTypeId: Seq[Int], categoryId: Seq[Int], versionId: Seq[Int],
    milestoneId: Seq[Int], status: Seq[Int], priority: Seq[Int], assigneeId: Seq[Int], createdUserId: Seq[Int],
    resolution: Seq[Int], createdFrom: Option[ZonedDateTime], createdTo: Option[ZonedDateTime],
    updatedFrom: Option[ZonedDateTime], updatedTo: Option[ZonedDateTime], startDateFrom: Option[LocalDate],
    startDateTo: Option[LocalDate], dueDateFrom: Option[LocalDate], dueDateTo: Option[LocalDate],
    parentChild: ParentChildIssueCondition, attachment: Option[Boolean], sharedFile: Option[Boolean], sort: IssueSort,
    order: Order, keyword: Option[String], ids: Seq[Int], orderIds: Seq[Int], parentIssueId: Seq[Int])(
    implicit io: IOContext
  ): Int = withDBSession(io) { implicit session =>
    // Builds the same where clause through the same conditions call as findByQuery, so a change to
    // conditions changes both the pages and this total.
    withSQL {
      select(sqls.count).from(IssueRecord as i)
        .where(conditions(spaceId, projectId, issueTypeId, categoryId, versionId, milestoneId, status, priority, assigneeId,
          createdUserId, resolution, createdFrom, createdTo, updatedFrom, updatedTo, startDateFrom, startDateTo, dueDateFrom,
          dueDateTo, parentChild, attachment, sharedFile, ids, parentIssueId))
    }.map(_.int(1)).single().apply().getOrElse(0)
  }

  /**
   * An empty list or None sets no condition. A list matches issues with one of its values; the
   * category, version and milestone lists match any of the issue's links. The `From` times and
   * dates are inclusive, the `To` ones include their whole day. The keyword is not a condition
   * here: the repository turns it into `ids` through the full-text search.
   */
  private def conditions(spaceId: Int, projectId: Seq[Int], issueTypeId: Seq[Int], categoryId: Seq[Int],
    versionId: Seq[Int], milestoneId: Seq[Int], status: Seq[Int], priority: Seq[Int], assigneeId: Seq[Int],
    createdUserId: Seq[Int], resolution: Seq[Int], createdFrom: Option[ZonedDateTime], createdTo: Option[ZonedDateTime],
    updatedFrom: Option[ZonedDateTime], updatedTo: Option[ZonedDateTime], startDateFrom: Option[LocalDate],
    startDateTo: Option[LocalDate], dueDateFrom: Option[LocalDate], dueDateTo: Option[LocalDate],
    parentChild: ParentChildIssueCondition, attachment: Option[Boolean], sharedFile: Option[Boolean], ids: Seq[Int],
    parentIssueId: Seq[Int]): Option[SQLSyntax] = {
    // An empty list gives None, so the filter drops out of the AND instead of becoming an IN over
    // nothing.
    def in(column: SQLSyntax, values: Seq[Int]) = if (values.isEmpty) None else Some(sqls.in(column, values))
    // EXISTS over the link table for this issue with any of the values, so an issue linked to two
    // of them still appears once. Unlike findIdsByComponentId, it does not look at the
    // first-category or first-version column.
    def linked(linkTable: TableAsAliasSQLSyntax, issueId: SQLSyntax, linkId: SQLSyntax, values: Seq[Int]) =
      if (values.isEmpty) None
      else Some(sqls.exists(select(sqls"1").from(linkTable).where.eq(issueId, i.id).and.in(linkId, values).toSQLSyntax))
    // None sets no condition; Some(true) needs at least one row for the issue in the table,
    // Some(false) needs none.
    def having(table: TableAsAliasSQLSyntax, issueId: SQLSyntax, flag: Option[Boolean]) = flag.map { f =>
      val rows = select(sqls"1").from(table).where.eq(issueId, i.id).toSQLSyntax
      if (f) sqls.exists(rows) else sqls.notExists(rows)
    }
    // toAndConditionOpt joins the Some fragments with AND and drops the Nones; the space test is
    // always Some, so the result is never None. Each To bound adds one day and uses <: a createdTo
    // at 00:00 on the 10th admits every time before 00:00 on the 11th. Likewise a dueDateTo of the
    // 10th compares with midnight of the 11th in the JVM's zone.
    sqls.toAndConditionOpt(
      Some(sqls.in(i.projectId, projectIdsOfSpace(spaceId).toSQLSyntax)),
      in(i.projectId, projectId),
      in(i.issueTypeId, issueTypeId),
      linked(IssueComponentRecord as ic, ic.issueId, ic.linkId, categoryId),
      linked(IssueVersionRecord as iv, iv.issueId, iv.linkId, versionId),
      linked(IssueMilestoneRecord as im, im.issueId, im.linkId, milestoneId),
      in(i.statusId, status),
      in(i.priority, priority),
      in(i.assignerId, assigneeId),
      in(i.createdUserId, createdUserId),
      in(i.resolutionId, resolution),
      createdFrom.map(sqls.ge(i.created, _)),
      createdTo.map(t => sqls.lt(i.created, t.plusDays(1))),
      updatedFrom.map(sqls.ge(i.updated, _)),
      updatedTo.map(t => sqls.lt(i.updated, t.plusDays(1))),
      startDateFrom.map(d => sqls.ge(i.startDate, midnight(d))),
      startDateTo.map(d => sqls.lt(i.startDate, midnight(d.plusDays(1)))),
      dueDateFrom.map(d => sqls.ge(i.limitDate, midnight(d))),
      dueDateTo.map(d => sqls.lt(i.limitDate, midnight(d.plusDays(1)))),
      parentChildCondition(parentChild.id),
      having(AttachmentRecord as a, a.issueId, attachment),
      having(IssueSharedFileLinkRecord as sf, sf.issueId, sharedFile),
      in(i.id, ids),
      in(i.parentIssueId, parentIssueId)
    )
  }

  /** Dates are kept at midnight of the JVM's zone, as IssueRecord.toRecord does. */
  private def midnight(date: LocalDate) = ZonedDateTime.of(date, LocalTime.MIDNIGHT, ZoneId.systemDefault)

  /**
   * Returned as a select builder: countBySpaceId passes it to in directly, while conditions turns
   * it into SQL with toSQLSyntax.
   */
  private def projectIdsOfSpace(spaceId: Int) = select(p.id).from(ProjectRecord as p).where.eq(p.spaceId, spaceId)

  /**
   * Any order other than Ascending sorts descending.
   */
  private def direct(key: SQLSyntax, order: Order): SQLSyntax = if (order == Order.Ascending) key.asc else key.desc

  /**
   * By position in orderIds (issues not in it last), or by the sort key and then the id, both in
   * the given order. Names sort users, display orders sort issue types, categories, versions and
   * milestones (their first one), counts sort attachments, shared files and child issues; a custom
   * field without orderIds sorts by id.
   */
  private def ordering(sort: IssueSort, order: Order, orderIds: Seq[Int], useAttribute: Boolean): Seq[SQLSyntax] =
    // orderIds take effect only when useAttribute is set; otherwise they are ignored and the sort
    // key applies.
    if (useAttribute && orderIds.nonEmpty) {
      // A CASE maps each listed id to its index. Example: orderIds 42, 7, 19 give 42 to 0, 7 to 1
      // and 19 to 2, and unlisted ids get NULL.
      val position = sqls"case ${i.id} ${sqls.join(orderIds.zipWithIndex.map { case (id, n) => sqls"when $id then $n" }, sqls"")} end"
      // The first key puts listed issues (0) before the rest (1) in either order; position and id
      // then follow the order, so descending reverses orderIds. Unlisted issues, all with a NULL
      // position, fall back to the id among themselves.
      Seq(sqls"case when ${sqls.in(i.id, orderIds)} then 0 else 1 end", direct(position, order), direct(i.id, order))
    } else {
      // Scalar subquery for the user's name; a NULL or unknown user id yields NULL, which the
      // database places first or last by its own rule.
      def userName(column: SQLSyntax) = sqls"(select ${u.name} from ${UserRecord as u} where ${u.id} = $column)"
      // Counts the table's rows for the issue, 0 when it has none.
      def countOf(table: TableAsAliasSQLSyntax, issueId: SQLSyntax) = sqls"(select count(1) from $table where $issueId = ${i.id})"
      import IssueSort._
      // SortMilestone reads the versions table through fixedVersionId, as milestones are rows of
      // it. SortCustomField gives no key, so only the id orders the rows.
      val key: Option[SQLSyntax] = sort match {
        case SortIssueType      => Some(sqls"(select ${it.displayOrder} from ${IssueTypeRecord as it} where ${it.id} = ${i.issueTypeId})")
        case SortCategory       => Some(sqls"(select ${c.displayOrder} from ${ComponentRecord as c} where ${c.id} = ${i.componentId})")
        case SortVersion        => Some(sqls"(select ${v.displayOrder} from ${VersionRecord as v} where ${v.id} = ${i.affectedVersionId})")
        case SortMilestone      => Some(sqls"(select ${v.displayOrder} from ${VersionRecord as v} where ${v.id} = ${i.fixedVersionId})")
        case SortSummary        => Some(i.summary)
        case SortStatus         => Some(i.statusId)
        case SortPriority       => Some(i.priority)
        case SortAttachment     => Some(countOf(AttachmentRecord as a, a.issueId))
        case SortSharedFile     => Some(countOf(IssueSharedFileLinkRecord as sf, sf.issueId))
        case SortCreated        => Some(i.created)
        case SortCreatedUser    => Some(userName(i.createdUserId))
        case SortUpdated        => Some(i.updated)
        case SortUpdatedUser    => Some(userName(i.updatedUserId))
        case SortAssignee       => Some(userName(i.assignerId))
        case SortStartDate      => Some(i.startDate)
        case SortDueDate        => Some(i.limitDate)
        case SortEstimatedHours => Some(i.estimatedHours)
        case SortActualHours    => Some(i.actualHours)
        case SortChildIssue     => Some(countOf(IssueRecord as ci, ci.parentIssueId))
        case SortCustomField(_) => None
      }
      // The id always comes last in the same order as the tie-break, so equal keys still sort the
      // same way on every page.
      key.map(direct(_, order)).toSeq :+ direct(i.id, order)
    }

  // ---- writes

  def create(projectId: Int, keyId: Int, issueTypeId: Int, categoryId: Option[Int], summary: String,
    description: Option[String], statusId: Option[Int], resolutionId: Option[Int], priorityId: Int,
    versionId: Option[Int], milestoneId: Option[Int], assigneeId: Option[Int], startDate: Option[LocalDate],
    dueDate: Option[LocalDate], estimatedHours: Option[Float], actualHours: Option[Float], parentIssueId: Option[Int],
    createdUserId: Option[Int], created: ZonedDateTime, updatedUserId: Option[Int], updated: ZonedDateTime)(
    implicit io: IOContext
  ): IssueRecord = withDBSession(io) { implicit session =>
    // Arguments map to the record by position: categoryId to componentId, versionId to
    // affectedVersionId, milestoneId to fixedVersionId, assigneeId to assignerId and dueDate to
    // limitDate. Dates go through midnight in the JVM's zone, and created and updated are wrapped
    // in Some.
    val record = new IssueRecord(0, projectId, keyId, issueTypeId, categoryId, summary, description, statusId,
      resolutionId, priorityId, versionId, milestoneId, assigneeId, startDate.map(midnight), dueDate.map(midnight),
      estimatedHours, actualHours, parentIssueId, createdUserId, Some(created), updatedUserId, Some(updated))
    val column = IssueRecord.column
    // Every column but the id is written; the id comes from the database's generated key.
    val id = withSQL {
      insert.into(IssueRecord).namedValues(
        column.projectId -> record.projectId,
        column.keyId -> record.keyId,
        column.issueTypeId -> record.issueTypeId,
        column.componentId -> record.componentId,
        column.summary -> record.summary,
        column.description -> record.description,
        column.statusId -> record.statusId,
        column.resolutionId -> record.resolutionId,
        column.priority -> record.priority,
        column.affectedVersionId -> record.affectedVersionId,
        column.fixedVersionId -> record.fixedVersionId,
        column.assignerId -> record.assignerId,
        column.startDate -> record.startDate,
        column.limitDate -> record.limitDate,
        column.estimatedHours -> record.estimatedHours,
        column.actualHours -> record.actualHours,
        column.parentIssueId -> record.parentIssueId,
        column.createdUserId -> record.createdUserId,
        column.created -> record.created,
        column.updatedUserId -> record.updatedUserId,
        column.updated -> record.updated
      )
    }.updateAndReturnGeneratedKey().apply()
    // The generated key comes back as a Long and is narrowed with toInt; the returned record
    // differs from the built one only in its id.
    record.copy(id = id.toInt)
  }

  /** Writes every column of the record but the id and the creation ones; returns the record. */
  def save(record: IssueRecord)(implicit io: IOContext): IssueRecord = withDBSession(io) { implicit session =>
    val column = IssueRecord.column
    // createdUserId and created keep their stored values. A record whose id matches no row updates
    // nothing and is still returned as given.
    withSQL {
      update(IssueRecord).set(
        column.projectId -> record.projectId,
        column.keyId -> record.keyId,
        column.issueTypeId -> record.issueTypeId,
        column.componentId -> record.componentId,
        column.summary -> record.summary,
        column.description -> record.description,
        column.statusId -> record.statusId,
        column.resolutionId -> record.resolutionId,
        column.priority -> record.priority,
        column.affectedVersionId -> record.affectedVersionId,
        column.fixedVersionId -> record.fixedVersionId,
        column.assignerId -> record.assignerId,
        column.startDate -> record.startDate,
        column.limitDate -> record.limitDate,
        column.estimatedHours -> record.estimatedHours,
        column.actualHours -> record.actualHours,
        column.parentIssueId -> record.parentIssueId,
        column.updatedUserId -> record.updatedUserId,
        column.updated -> record.updated
      ).where.eq(column.id, record.id)
    }.update().apply()
    // Returns the argument itself; nothing is read back from the table.
    record
  }

  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = IssueRecord.column
    // An id that matches no row deletes nothing and raises no error.
    withSQL {
      delete.from(IssueRecord).where.eq(column.id, id)
    }.update().apply()
  }

  /** Deletes at most `limit` issues of the project, the oldest ids first; returns how many. */
  def destroyByProjectId(projectId: Int, limit: Int)(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    // The ids are read first so that the delete is bounded by limit and takes the oldest ids.
    // Calling repeatedly until 0 clears the project in batches: 250 issues with limit 100 return
    // 100, 100, 50, then 0.
    val ids = withSQL {
      select(i.id).from(IssueRecord as i).where.eq(i.projectId, projectId).orderBy(i.id).limit(limit)
    }.map(_.int(1)).list().apply()
    // No ids means nothing to delete, so 0 is returned without running a delete; otherwise the
    // delete's row count is returned.
    if (ids.isEmpty) 0
    else withSQL {
      delete.from(IssueRecord).where.in(IssueRecord.column.id, ids)
    }.update().apply()
  }
}
