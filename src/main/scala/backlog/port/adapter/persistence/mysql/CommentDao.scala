/*
 * Reads and writes comment rows through scalikejdbc. Each method opens its session from the
 * IOContext via withDBSession and runs one or two SQL statements. Row lookups build CommentRecord
 * values from the "c" alias's result names. Listings order by creation time, then id, and may
 * bound the id range. Aggregates return counts, character totals or bare content strings. create
 * inserts a row and rebuilds the record from its arguments plus the generated key, while save
 * rewrites the mutable columns and hands back the record it was given.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.{CommentRecord, UserRecord}
import backlog.support.{IOContext, Order, Pagination}
import scalikejdbc._

object CommentDao extends DaoOnJDBC {

  /**
   * Every row mapping passes c.resultName to CommentRecord, so full-row selects must read from
   * this same alias.
   */
  val c:  QuerySQLSyntaxProvider[SQLSyntaxSupport[CommentRecord], CommentRecord] = CommentRecord.syntax("c")
  val cu: QuerySQLSyntaxProvider[SQLSyntaxSupport[UserRecord], UserRecord]       = UserRecord.syntax("cu")
  val u:  QuerySQLSyntaxProvider[SQLSyntaxSupport[UserRecord], UserRecord]       = UserRecord.syntax("u")

  def find(id: Int)(implicit io: IOContext): Option[CommentRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(CommentRecord as c).where.eq(c.id, id)
    }.map(CommentRecord(c.resultName)).single().apply()
  }

  /**
   * Both the id and the issue must match, so a valid comment id that belongs to another issue
   * yields None.
   */
  def find(issueId: Int, id: Int)(implicit io: IOContext): Option[CommentRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(CommentRecord as c)
        .where.eq(c.id, id)
        .and.eq(c.issueId, issueId)
    }.map(CommentRecord(c.resultName)).single().apply()
  }

  /**
   * Sorting by updated descending with limit 1 returns the most recently touched comment, or None
   * when the issue has none.
   */
  def findLatestUpdatedComment(issueId: Int)(implicit io: IOContext): Option[CommentRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(CommentRecord as c)
        .where.eq(c.issueId, issueId)
        .orderBy(c.updated.desc).limit(1)
    }.map(CommentRecord(c.resultName)).single().apply()
  }

  // Returns the oldest comment of the issue updated before lastCheckedTime
  def findMarkedComment(issueId: Int, lastCheckedTime: ZonedDateTime)(implicit io: IOContext): Option[CommentRecord] = withDBSession(io) { implicit session =>
    withSQL {
      // MIN always returns one row; with no match its value is NULL, so intOpt yields Some(None),
      // and the flatMap below turns that into None.
      select(sqls"MIN(${c.id})").from(CommentRecord as c)
        .where.eq(c.issueId, issueId)
        .and.lt(c.updated, lastCheckedTime)
    }.map(_.intOpt(1)).single().apply().flatMap {
      // A second query on the same session fetches the full row for the smallest matching id.
      case Some(id) => withSQL {
        select.from(CommentRecord as c).where.eq(c.id, id)
      }.map(CommentRecord(c.resultName)).single().apply()
      case None => None
    }
  }

  def create(
    issueId: Option[Int],
    projectId: Int,
    content: Option[String],
    changelogXml: Option[String],
    createdUserId: Option[Int],
    created: ZonedDateTime,
    updatedUserId: Option[Int],
    updated: ZonedDateTime)(implicit io: IOContext): CommentRecord = withDBSession(io) { implicit session =>
    // Insert and update target the bare table, so unaliased column names are used here instead of
    // c.
    val column = CommentRecord.column
    val generatedKey = withSQL {
      insert.into(CommentRecord).columns(
        column.issueId,
        column.projectId,
        column.content,
        column.changelogXml,
        column.createdUserId,
        column.created,
        column.updatedUserId,
        column.updated
      ).values(
        issueId,
        projectId,
        content,
        changelogXml,
        createdUserId,
        created,
        updatedUserId,
        updated
      )
    }.updateAndReturnGeneratedKey().apply()

    // Only the id comes back from the database, narrowed from Long with toInt. Every other field
    // echoes the arguments.
    CommentRecord(
      id = generatedKey.toInt,
      issueId = issueId,
      projectId = projectId,
      content = content,
      changelogXml = changelogXml,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated)
  }

  /**
   * createdUserId and created are absent from the set list, so they keep their stored values. The
   * record is returned as passed, without being re-read or checked against the affected row count.
   */
  def save(record: CommentRecord)(implicit io: IOContext): CommentRecord = withDBSession(io) { implicit session =>
    val column = CommentRecord.column
    withSQL {
      update(CommentRecord as c).set(
        column.issueId -> record.issueId,
        column.projectId -> record.projectId,
        column.content -> record.content,
        column.changelogXml -> record.changelogXml,
        column.updatedUserId -> record.updatedUserId,
        column.updated -> record.updated
      ).where.eq(column.id, record.id)
    }.update().apply()
    record
  }

  /**
   * Deleting an id that has no row affects zero rows and raises nothing.
   */
  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = CommentRecord.column
    withSQL {
      delete.from(CommentRecord).where.eq(column.id, id)
    }.update().apply()
  }

  def findByIssue(issueId: Int, pagination: Pagination)(implicit io: IOContext): List[CommentRecord] = withDBSession(io) { implicit session =>
    val limit = pagination.count
    // created alone can tie, so id is the second sort key to keep pages stable.
    val orderBy = pagination.order match {
      case Order.Ascending  => List(c.created.asc, c.id.asc)
      case Order.Descending => List(c.created.desc, c.id.desc)
    }
    withSQL {
      // maxId and minId are exclusive bounds, and a None bound adds no condition. For example,
      // Descending with maxId 10, no minId and count 20 gives up to 20 comments with id below 10,
      // newest first.
      select.from(CommentRecord as c)
        .where.eq(c.issueId, issueId)
        .and(pagination.maxId.map { maxId => sqls.lt(c.id, maxId) })
        .and(pagination.minId.map { minId => sqls.gt(c.id, minId) })
        .orderBy(orderBy: _*).limit(limit)
    }.map(CommentRecord(c.resultName)).list.apply()
  }

  def findByIssue(issueId: Int, fromId: Option[Int], includeOrigin: Boolean, limit: Int, newer: Boolean)(implicit io: IOContext): List[CommentRecord] = withDBSession(io) { implicit session =>
    // With fromId Some(5), newer true and includeOrigin false, the filter is id > 5 in ascending
    // order. With fromId None, the page starts at either end of the issue's comments.
    val cond = fromId.map { id =>
      if (newer) {
        if (includeOrigin) sqls.ge(c.id, id) else sqls.gt(c.id, id)
      } else {
        if (includeOrigin) sqls.le(c.id, id) else sqls.lt(c.id, id)
      }
    }
    val order = if (newer) List(c.created.asc, c.id.asc) else List(c.created.desc, c.id.desc)
    withSQL {
      select.from(CommentRecord as c)
        .where.eq(c.issueId, issueId)
        .and(cond)
        .orderBy(order: _*).limit(Math.min(limit, 50))
    }.map(CommentRecord(c.resultName)).list.apply()
  }

  /**
   * hasContent drops comments whose content is NULL or empty. recentReadTime keeps only comments
   * created strictly after it. Ascending order means the oldest such comments come first, at most
   * 50 of them.
   */
  def getLatestComment(issueId: Int, hasContent: Boolean, recentReadTime: Option[ZonedDateTime], limit: Int)(implicit io: IOContext): List[CommentRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(CommentRecord as c)
        .where.eq(c.issueId, issueId)
        .and(if (hasContent) Some(sqls.isNotNull(c.content).and.ne(c.content, "")) else None)
        .and(recentReadTime.map(t => sqls.gt(c.created, t)))
        .orderBy(c.created.asc, c.id.asc).limit(Math.min(limit, 50))
    }.map(CommentRecord(c.resultName)).list.apply()
  }

  /**
   * Unlike the issue listings, count here is passed through uncapped.
   */
  def recentlyUpdatedComments(projectId: Int, count: Int)(implicit io: IOContext): List[CommentRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(CommentRecord as c)
        .where.eq(c.projectId, projectId)
        .orderBy(c.updated.desc).limit(count)
    }.map(CommentRecord(c.resultName)).list.apply()
  }

  /**
   * Comments with NULL content are flattened away, so the list can be shorter than countByIssueId.
   */
  def findContentByIssue(issueId: Int)(implicit io: IOContext): List[String] = withDBSession(io) { implicit session =>
    withSQL {
      select(c.result.content).from(CommentRecord as c)
        .where.eq(c.issueId, issueId)
        .orderBy(c.created.asc)
    }.map(_.stringOpt(1)).list().apply().flatten
  }

  /**
   * None covers both a missing row and a row whose content is NULL.
   */
  def findContentById(commentId: Int)(implicit io: IOContext): Option[String] = withDBSession(io) { implicit session =>
    withSQL {
      select(c.result.content).from(CommentRecord as c)
        .where.eq(c.id, commentId)
    }.map(_.stringOpt(1)).single().apply().flatten
  }

  /**
   * SUM over no rows or only NULL contents yields NULL, which becomes 0. char_length counts
   * characters rather than bytes.
   */
  def sizeOfAllContentByIssue(issueId: Int)(implicit io: IOContext): Long = withDBSession(io) { implicit session =>
    withSQL {
      select(sqls"sum(char_length(${c.content}))").from(CommentRecord as c)
        .where.eq(c.issueId, issueId)
    }.map(_.longOpt(1)).single().apply().flatten.getOrElse(0L)
  }

  /**
   * COUNT returns one row even with no matches, so .get always sees Some, and an unknown issue
   * gives 0.
   */
  def countByIssueId(issueId: Int)(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    withSQL {
      select(sqls"count(id)")
        .from(CommentRecord as c)
        .where.eq(c.issueId, issueId)
    }.map(_.int(1)).single().apply().get
  }

  /**
   * Same single-row COUNT pattern as countByIssueId, compared against zero.
   */
  def exists(commentId: Int)(implicit io: IOContext): Boolean = {
    withDBSession(io) { implicit session =>
      withSQL {
        select(sqls"count(id)")
          .from(CommentRecord as c)
          .where.eq(c.id, commentId)
      }.map(_.int(1)).single().apply().get > 0
    }
  }

  /**
   * Ids come in the same created-then-id order as findByIssue's ascending listings.
   */
  def findIdsByIssue(issueId: Int)(implicit io: IOContext): List[Int] = withDBSession(io) { implicit session =>
    withSQL {
      select(c.result.id)
        .from(CommentRecord as c)
        .where.eq(c.issueId, issueId)
        .orderBy(c.created.asc, c.id.asc)
    }.map(_.int(1)).list().apply()
  }

}
