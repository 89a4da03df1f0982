/*
 * Reads and writes star rows through scalikejdbc's query DSL, turning each selected row into a
 * StarRecord. Every method opens its own session through withDBSession with the caller's
 * IOContext, so the methods are independent and need no order of calls. Selects go through the
 * shared alias s and map rows back with StarRecord(s.resultName). Insert, delete and update use
 * StarRecord.column instead. Writes pass the session explicitly to apply, and reads take it
 * implicitly.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.PreparedStatement
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.StarRecord
import backlog.support.{ IOContext, Order, Pagination }
import scalikejdbc._

object StarDao extends DaoOnJDBC {

  /**
   * The alias "s" used by every select; the row mapper StarRecord(s.resultName) reads result
   * columns under this same alias, so the two must stay paired.
   */
  val s = StarRecord.syntax("s")

  /**
   * single() yields None when no row has this id.
   */
  def find(id: Int)(implicit io: IOContext): Option[StarRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(StarRecord as s)
        .where
        .eq(s.field("id"), id)
    }.map(StarRecord(s.resultName))
      .single()
      .apply()
  }

  /**
   * Both conditions must hold, so a star whose presenterId differs yields None even when the id
   * exists.
   */
  def findByIdAndPresenterId(id: Int, presenterId: Int)(implicit io: IOContext): Option[StarRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(StarRecord as s)
          .where
          .eq(s.field("id"), id)
          .and
          .eq(s.field("presenterId"), presenterId)
      }.map(StarRecord(s.resultName))
        .single()
        .apply()
    }

  def findByUrl(url: String)(implicit ctx: IOContext): List[StarRecord] = withDBSession(ctx) { implicit session =>
    withSQL {
      select
        .from(StarRecord as s)
        .where
        .eq(s.field("url"), url)
    }.map(StarRecord(s.resultName))
      .list()
      .apply()
  }

  def findByUrls(urls: List[String], projectIds: List[Int])(implicit ctx: IOContext): List[StarRecord] =
    withDBSession(ctx) { implicit session =>
      withSQL {
        select
          .from(StarRecord as s)
          .where
          .in(s.field("url"), urls)
          .and
          .in(s.field("projectId"), projectIds)
      }.map(StarRecord(s.resultName))
        .list()
        .apply()
    }

  /**
   * Rows are matched by awardId equal to userId. An empty projectIds returns Nil before any SQL is
   * built.
   */
  def findByAwardId(projectIds: Seq[Int], userId: Int, pagination: Pagination)(implicit ctx: IOContext): List[StarRecord] =
    withDBSession(ctx) { implicit session =>
      if (projectIds.isEmpty) Nil
      else {
        // The row limit comes from pagination, with 100 passed as the argument.
        val limit = pagination.countOrLimit(100)
        val orderBy = pagination.order match {
          case Order.Ascending  => s.field("id").asc
          case Order.Descending => s.field("id").desc
        }

        withSQL {
          select
            .from(StarRecord as s)
            .where
            .in(s.field("projectId"), projectIds)
            .and
            .eq(s.field("awardId"), userId)
            .and(pagination.maxId.map(sqls.lt(s.field("id"), _)))
            .and(pagination.minId.map(sqls.gt(s.field("id"), _)))
            .orderBy(orderBy)
            .limit(limit)
        }.map(StarRecord(s.resultName))
          .list()
          .apply()
      }
    }

  def create(
    awardId: Option[Int] = None,
    presenterId: Option[Int] = None,
    projectId: Option[Int] = None,
    url: String,
    title: String,
    comment: Option[String] = None,
    createdUserId: Option[Int],
    created: ZonedDateTime,
    updatedUserId: Option[Int],
    updated: ZonedDateTime
  )(implicit io: IOContext): StarRecord =
    withDBSession(io) { session =>
      val column = StarRecord.column
      // The insert returns the generated key, which becomes the new record's id after narrowing to
      // Int.
      val generatedKey = withSQL {
        insert
          .into(StarRecord)
          .columns(
            column.field("awardId"),
            column.field("presenterId"),
            column.field("projectId"),
            column.field("url"),
            column.field("title"),
            column.field("comment"),
            column.field("createdUserId"),
            column.field("created"),
            column.field("updatedUserId"),
            column.field("updated")
          )
          .values(
            awardId,
            presenterId,
            projectId,
            url,
            title,
            comment,
            createdUserId,
            created,
            updatedUserId,
            updated
          )
      }.updateAndReturnGeneratedKey()
        .apply()(session)
      // The record is built from the arguments rather than read back, so any value the database
      // fills in itself is not reflected here.
      StarRecord(
        id = generatedKey.intValue(),
        awardId = awardId,
        presenterId = presenterId,
        projectId = projectId,
        url = url,
        title = title,
        comment = comment,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }

  /**
   * Deleting an id that has no row changes nothing and raises no error.
   */
  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { session =>
    val column = StarRecord.column
    withSQL {
      delete
        .from(StarRecord)
        .where
        .eq(column.field("id"), id)
    }.update()
      .apply()(session)
  }

  /**
   * Removes the issue's own star (exact url) plus any star whose url is the issue url followed by
   * the LIKE pattern, limited to one project.
   */
  def destroyByIssueAndComment(issueUrl: String, commentUrlPattern: String, projectId: Int)(implicit io: IOContext): Unit =
    withDBSession(io) { session =>
      val column = StarRecord.column
      // Wrapping the OR in Some puts it in brackets, so the projectId filter applies to both
      // branches. The LIKE pattern is issueUrl concatenated with commentUrlPattern, so any % or _
      // inside issueUrl also acts as a wildcard.
      withSQL {
        delete
          .from(StarRecord)
          .where
          .eq(column.field("projectId"), projectId)
          .and(Some(sqls.eq(column.field("url"), issueUrl).or.like(column.field("url"), issueUrl + commentUrlPattern)))
      }.update()
        .apply()(session)
    }

  /**
   * since is inclusive and until is exclusive on created, and a None bound is omitted. Each bound
   * is bound as a Timestamp from the value's instant, so only the instant counts, not the zone.
   * count(1) always returns one row, so the .get cannot find None.
   */
  def countByAwardId(userId: Int, since: Option[ZonedDateTime], until: Option[ZonedDateTime])(implicit io: IOContext): Int =
    withDBSession(io) { implicit session =>
      withSQL {
        select(sqls"count(1)")
          .from(StarRecord as s)
          .where
          .eq(s.field("awardId"), userId)
          .and(since.map(d => sqls.ge(s.field("created"), d)(ParameterBinderFactory[ZonedDateTime] { v =>
                 (stmt: PreparedStatement, idx: Int) => stmt.setTimestamp(idx, java.sql.Timestamp.from(v.toInstant))
               })))
          .and(until.map(d => sqls.lt(s.field("created"), d)(ParameterBinderFactory[ZonedDateTime] { v =>
                 (stmt: PreparedStatement, idx: Int) => stmt.setTimestamp(idx, java.sql.Timestamp.from(v.toInstant))
               })))
      }.map(_.int(1))
        .single()
        .apply()
        .get
    }

  /**
   * Every occurrence of "/" followed by oldProjectKey in the url is replaced, not only a leading segment,
   * and only rows of this projectId are touched.
   */
  def updateProjectKey(projectId: Int, oldProjectKey: String, newProjectKey: String)(implicit io: IOContext): Unit = {
    val column = StarRecord.column
    withDBSession(io) { session =>
      // The leading slash narrows matches, but SQL replace still works on substrings. With old key
      // AB and new key CD, "/AB-1" becomes "/CD-1" and "/ABC-2" becomes "/CDC-2".
      val oldHead = s"/${oldProjectKey}"
      val newHead = s"/${newProjectKey}"
      withSQL {
        update(StarRecord as s)
          .set(
            column.field("url") -> sqls"replace(${column.field("url")}, ${oldHead}, ${newHead})"
          )
          .where
          .eq(column.field("projectId"), projectId)
      }.update()
        .apply()(session)
    }
  }
}
