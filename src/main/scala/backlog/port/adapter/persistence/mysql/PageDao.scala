/*
 * Reads and writes page rows through ScalikeJDBC, running each query in a session that
 * withDBSession opens from the caller's implicit IOContext. Lookups map rows through the shared
 * alias p into PageRecord values. They return Option for single rows and List for the
 * recent-updates query. The write methods build their result from the values passed in and never
 * read the row back: create pairs its arguments with the generated key, and save returns the
 * record it was given. Counting and existence checks share a count(id) aggregate.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.PreparedStatement
import java.time.ZonedDateTime

import scalikejdbc._
import backlog.infrastructure.jdbc._
import backlog.port.adapter.persistence.record.PageRecord
import backlog.support.IOContext

object PageDao extends DaoOnJDBC {
  /**
   * Shared table alias for every select here; its resultName is what PageRecord reads columns back
   * through.
   */
  val p = PageRecord.syntax("p")

  /**
   * Both id and spaceId must match; single() yields None when no row matches and throws if more
   * than one does.
   */
  def find(id: Int, spaceId: Int)(implicit io: IOContext): Option[PageRecord] = withDBSession(io) {
    implicit session: DBSession =>
      withSQL {
        select
          .from(PageRecord as p)
          .where
          .eq(p.field("id"), id)
          .and
          .eq(p.field("spaceId"), spaceId)
      }.map(rs => PageRecord(p.resultName)(rs)).single().apply()
  }

  def findById(id: Int)(implicit io: IOContext): Option[PageRecord] = withDBSession(io) {
    implicit session: DBSession => withSQL {
      select
        .from(PageRecord as p)
        .where
        .eq(p.field("id"), id)
    }.map(rs => PageRecord(p.resultName)(rs)).single().apply()
  }

  /**
   * A name is looked up only within one project, so two pages with the same name in that project
   * make single() throw.
   */
  def findByName(name: String, projectId: Int)(implicit io: IOContext): Option[PageRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(PageRecord as p)
          .where
          .eq(p.field("name"), name)
          .and
          .eq(p.field("projectId"), projectId)
      }.map(rs => PageRecord(p.resultName)(rs)).single().apply()
    }

  /**
   * Fetches just the projectId column, giving None when no page has this id.
   */
  def extractProjectId(id: Int)(implicit io: IOContext): Option[Int] = withDBSession(io) {
    implicit session: DBSession =>
      withSQL {
        select(p.result.field("projectId"))
          .from(PageRecord as p)
          .where
          .eq(p.field("id"), id)
      }.map(rs => rs.int(p.resultName.field("projectId"))).single().apply()
  }

  /**
   * Newest first by updated, capped at count rows, so count 5 returns at most the five latest
   * pages of the project; spaceId is not filtered.
   */
  def recentlyUpdatedWikis(projectId: Int, count: Int)(implicit io: IOContext): List[PageRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(PageRecord as p)
          .where
          .eq(p.field("projectId"), projectId)
          .orderBy(p.field("updated").desc)
          .limit(count)
      }.map(PageRecord(p.resultName)).list().apply()
    }

  def create(
    spaceId: Int,
    projectId: Int,
    name: String,
    content: Option[String],
    createdUserId: Option[Int],
    created: ZonedDateTime,
    updatedUserId: Option[Int],
    updated: ZonedDateTime
  )(
    implicit io: IOContext
  ): PageRecord = withDBSession(io) { implicit session =>
    val column = PageRecord.column
    val generatedKey = withSQL {
      insert.into(PageRecord).columns(
        column.field("spaceId"),
        column.field("projectId"),
        column.field("name"),
        column.field("content"),
        column.field("createdUserId"),
        column.field("created"),
        column.field("updatedUserId"),
        column.field("updated")
      ).values(
          spaceId,
          projectId,
          name,
          content,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.updateAndReturnGeneratedKey().apply()

    // Assembled from the arguments rather than re-read, so any value the database fills in itself
    // is not reflected.
    PageRecord(
      generatedKey.toInt,
      spaceId,
      projectId,
      name,
      content,
      createdUserId,
      created,
      updatedUserId,
      updated
    )
  }

  def save(record: PageRecord)(implicit io: IOContext): PageRecord = withDBSession(io) {
    implicit session: DBSession =>
      val column = PageRecord.column
      // binds a ZonedDateTime as a JDBC timestamp of the same instant
      implicit val zonedDateTimeBinder: ParameterBinderFactory[ZonedDateTime] =
        ParameterBinderFactory {
          value => (stmt: PreparedStatement, idx: Int) =>
            stmt.setTimestamp(idx, java.sql.Timestamp.from(value.toInstant))
        }
      withSQL {
        // The created and createdUserId columns are left out of the SET list, so they keep their
        // stored values.
        update(PageRecord as p)
          .set(
            column.field("id") -> record.id,
            column.field("spaceId") -> record.spaceId,
            column.field("projectId") -> record.projectId,
            column.field("name") -> record.name,
            column.field("content") -> record.content,
            column.field("updatedUserId") -> record.updatedUserId,
            column.field("updated") -> record.updated
          )
          .where
          .eq(column.field("id"), record.id)
      }.update().apply()
      // Returned unchanged even when no row had this id and nothing was updated.
      record
  }

  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = PageRecord.column
    // The affected-row count is discarded, so deleting a missing id completes silently.
    withSQL {
      delete.from(PageRecord)
        .where
        .eq(column.field("id"), id)
    }.update().apply()
  }

  def countByProjectId(spaceId: Int, projectId: Int)(implicit io: IOContext): Int =
    withDBSession(io) {
      implicit session: DBSession =>
        withSQL {
          // count(id) always returns one row, which makes the get below succeed; the value is 0
          // when nothing matches.
          select(sqls"count(id)")
            .from(PageRecord as p)
            .where
            .eq(p.field("spaceId"), spaceId)
            .and
            .eq(p.field("projectId"), projectId)
        }.map(rs => rs.int(1)).single().apply().get
    }

  def exists(id: Int)(implicit io: IOContext): Boolean = withDBSession(io) {
    implicit session: DBSession =>
      withSQL {
        // Any count above zero means the id exists.
        select(sqls"count(id)")
          .from(PageRecord as p)
          .where
          .eq(p.field("id"), id)
      }.map(rs => rs.int(1)).single().apply().get > 0
  }
}
