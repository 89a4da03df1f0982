/*
 * Reads and writes shared-file rows through scalikejdbc, using the link tables to reach files
 * attached to issues or wiki pages and the user table to sort by author. Every method runs inside
 * withDBSession with the caller's IOContext. Reads map rows with SharedFileRecord(sf.resultName),
 * so each query must select from the sf alias. create and save pass the session explicitly to
 * apply() instead of taking it implicitly.
 */
package backlog.port.adapter.persistence.mysql

import backlog.domain.model.sharedfile.{SharedFileSort, SharedFileType}
import backlog.infrastructure.jdbc.DaoOnJDBC
import java.sql.{Date, Timestamp}
import java.time.{LocalDate, ZonedDateTime}

import scalikejdbc._
import backlog.port.adapter.persistence.record._
import backlog.support.{IOContext, Order, OffsetPagination}

object SharedFileDao extends DaoOnJDBC {
  /**
   * Table aliases shared by all queries. The result mapping reads columns through sf's result
   * names. uu is joined only by findByQuery.
   */
  val sf   = SharedFileRecord.syntax("sf")
  val isfl = IssueSharedFileLinkRecord.syntax("isfl")
  val psfl = PageSharedFileLinkRecord.syntax("psfl")
  val uu   = UserRecord.syntax("uu")

  def find(id: Int)(implicit io: IOContext): Option[SharedFileRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(SharedFileRecord as sf)
        .where
        .eq(sf.field("id"), id)

    }.map(SharedFileRecord(sf.resultName)).single().apply()
  }

  def find(projectId: Int, id: Int)(implicit io: IOContext): Option[SharedFileRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(SharedFileRecord as sf)
          .where
          .eq(sf.field("id"), id)
          .and
          .eq(sf.field("projectId"), projectId)

      }.map(SharedFileRecord(sf.resultName)).single().apply()
    }

  def findByIds(projectId: Int, ids: Seq[Int])(implicit io: IOContext): List[SharedFileRecord] =
    withDBSession(io) { implicit session =>
      // Returns early without touching the database, since an empty id list would render as an
      // empty IN clause.
      if (ids.isEmpty) List()
      else
        withSQL {
          select
            .from(SharedFileRecord as sf)
            .where
            .eq(sf.field("projectId"), projectId)
            .and
            .in(sf.field("id"), ids)

        }.map(SharedFileRecord(sf.resultName)).list().apply()
    }

  def findByDir(projectId: Int, dir: String, pagination: OffsetPagination)(
      implicit io: IOContext): List[SharedFileRecord] = withDBSession(io) { implicit session =>
    // Sorting by name and then id gives rows with equal names a fixed order, so offset pages
    // neither repeat nor skip rows. The id tie-break follows the same direction as name.
    val orderBy = pagination.order match {
      case Order.Ascending  => sqls.orderBy(sf.field("name").asc, sf.field("id").asc)
      case Order.Descending => sqls.orderBy(sf.field("name").desc, sf.field("id").desc)
    }

    // A missing offset starts at the first row, so the first page can be requested without one.
    withSQL {
      select
        .from(SharedFileRecord as sf)
        .where
        .eq(sf.field("projectId"), projectId)
        .and
        .eq(sf.field("dir"), dir)
        .append(orderBy)
        .limit(pagination.countOrLimit)
        .offset(pagination.offset.getOrElse(0))

    }.map(SharedFileRecord(sf.resultName)).list().apply()
  }

  /**
   * The condition on sf.id means only link rows whose shared file exists and has that id can
   * match, so the left join behaves like an inner join here.
   */
  def findByIdAndIssueId(issueId: Int, id: Int)(implicit io: IOContext): Option[SharedFileRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(IssueSharedFileLinkRecord as isfl)
          .leftJoin(SharedFileRecord as sf)
          .on(isfl.field("sharedFileId"), sf.field("id"))
          .where
          .eq(sf.field("id"), id)
          .and
          .eq(isfl.field("issueId"), issueId)

      }.map(SharedFileRecord(sf.resultName)).single().apply()
    }

  def findByIdAndPageId(pageId: Int, id: Int)(implicit io: IOContext): Option[SharedFileRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(PageSharedFileLinkRecord as psfl)
          .leftJoin(SharedFileRecord as sf)
          .on(psfl.field("sharedFileId"), sf.field("id"))
          .where
          .eq(sf.field("id"), id)
          .and
          .eq(psfl.field("pageId"), pageId)

      }.map(SharedFileRecord(sf.resultName)).single().apply()
    }

  /**
   * Starts from the link table, so the result holds one entry per link row for the issue, in no
   * specified order.
   */
  def findByIssueId(issueId: Int)(implicit io: IOContext): List[SharedFileRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(IssueSharedFileLinkRecord as isfl)
          .leftJoin(SharedFileRecord as sf)
          .on(isfl.field("sharedFileId"), sf.field("id"))
          .where
          .eq(isfl.field("issueId"), issueId)

      }.map(SharedFileRecord(sf.resultName)).list().apply()
    }

  /**
   * Same shape as findByIssueId, but driven by the page link table.
   */
  def findByPageId(pageId: Int)(implicit io: IOContext): List[SharedFileRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(PageSharedFileLinkRecord as psfl)
          .leftJoin(SharedFileRecord as sf)
          .on(psfl.field("sharedFileId"), sf.field("id"))
          .where
          .eq(psfl.field("pageId"), pageId)

      }.map(SharedFileRecord(sf.resultName)).list().apply()
    }

  /**
   * Builds a filtered, sorted and limited search over one project's files. Directories are
   * excluded by the typeId condition. Each optional filter is added only when it is present,
   * because scalikejdbc's and(Option) drops a None condition.
   */
  def findByQuery(projectId: Int,
                  sort: SharedFileSort,
                  order: Order,
                  limit: Int,
                  fromDate: Option[LocalDate],
                  toDate: Option[LocalDate],
                  updatedUserId: Option[Int],
                  query: String)(implicit io: IOContext): List[SharedFileRecord] = withDBSession(io) {
    implicit session =>
      // Picks the sort expression. Author sorts on the name of the user in updatedUserId, reached
      // through the left join, so files without that user sort as null names. FullPath sorts on
      // dir and name joined into one string.
      val column = sort match {
        case SharedFileSort.Name     => sf.field("name")
        case SharedFileSort.Size     => sf.field("size")
        case SharedFileSort.Type     => sf.field("typeId")
        case SharedFileSort.Updated  => sf.field("updated")
        case SharedFileSort.Author   => uu.field("name")
        case SharedFileSort.Dir      => sf.field("dir")
        case SharedFileSort.FullPath => sqls"concat(${sf.field("dir")},${sf.field("name")})"
      }
      // When order.toBoolean is true the sort is ascending. The id ascending tie-break added later
      // applies in both directions.
      val orderColumn = if (order.toBoolean) column.asc else column.desc
      // Wraps the query in % on both sides, so a non-empty query matches it as a substring
      // anywhere in dir or name.
      val likeKeyword = s"%$query%"

      withSQL {
        select
          .from(SharedFileRecord as sf)
          .leftJoin(UserRecord as uu)
          .on(sf.field("updatedUserId"), uu.field("id"))
          .where
          .eq(sf.field("projectId"), projectId)
          .and
          .eq(sf.field("typeId"), SharedFileType.File.id)
          .and(fromDate.map { d =>
            // Both date bounds are bound as java.sql.Date. updated must be at or after fromDate
            // and strictly before toDate, so passing the same day as both bounds returns nothing.
            sqls.ge(sf.field("updated"), d)(ParameterBinderFactory[LocalDate] { v => (ps, idx) =>
              ps.setDate(idx, Date.valueOf(v))
            })
          })
          .and(toDate.map { d =>
            sqls.lt(sf.field("updated"), d)(ParameterBinderFactory[LocalDate] { v => (ps, idx) =>
              ps.setDate(idx, Date.valueOf(v))
            })
          })
          .and(updatedUserId.map { v =>
            // Counts as the file's last editor: the updating user when one is set, otherwise the
            // creator. A file with updatedUserId null and createdUserId 7 therefore matches
            // updatedUserId = Some(7).
            sqls"((${sf.field("updatedUserId")} IS NOT NULL AND ${sf.field("updatedUserId")} = $v) OR (${sf
              .field("updatedUserId")} IS NULL AND ${sf.field("createdUserId")} = $v))"
          })
          .and {
            // An empty query adds no text filter at all. It does not match against the pattern %%.
            if (query.isEmpty) None
            else
              Some(
                sqls"(${sf.field("dir")} LIKE $likeKeyword OR ${sf.field("name")} LIKE $likeKeyword)")
          }
          .orderBy(orderColumn, sf.field("id").asc)
          .limit(limit)

      }.map(SharedFileRecord(sf.resultName)).list().apply()
  }

  /**
   * Only files are returned, not directories, newest update first. Ties on updated have no defined order.
   */
  def recentlyUpdatedFiles(projectId: Int, count: Int)(
      implicit io: IOContext): List[SharedFileRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(SharedFileRecord as sf)
          .where
          .eq(sf.field("projectId"), projectId)
          .and
          .eq(sf.field("typeId"), SharedFileType.File.id)
          .orderBy(sf.field("updated").desc)
          .limit(count)

      }.map(SharedFileRecord(sf.resultName)).list().apply()
    }

  /**
   * Inserts one row and builds the returned record from the arguments plus the generated key,
   * without reading the row back. size defaults to None, which stores null.
   */
  def create(projectId: Int,
             dir: String,
             name: String,
             size: Option[Long] = None,
             typeId: Int,
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit io: IOContext): SharedFileRecord = withDBSession(io) {
    session =>
      val column = SharedFileRecord.column
      val generatedKey = withSQL {
        insert
          .into(SharedFileRecord)
          .columns(
            column.field("projectId"),
            column.field("dir"),
            column.field("name"),
            column.field("size"),
            column.field("typeId"),
            column.field("createdUserId"),
            column.field("created"),
            column.field("updatedUserId"),
            column.field("updated")
          )
          .values(projectId,
                  dir,
                  name,
                  size,
                  typeId,
                  createdUserId,
                  created,
                  updatedUserId,
                  updated)

      }.updateAndReturnGeneratedKey().apply()(session)

      // The driver returns the generated key as a Long, and toInt narrows it to the record's Int
      // id.
      SharedFileRecord(
        id = generatedKey.toInt,
        projectId = projectId,
        dir = dir,
        name = name,
        size = size,
        typeId = typeId,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
  }

  /**
   * Overwrites every column except createdUserId and created, matching on record.id; the id column
   * is set to its own value. It returns the record that was passed in, not the stored row.
   */
  def save(record: SharedFileRecord)(implicit io: IOContext): SharedFileRecord = withDBSession(io) {
    session =>
      val column = SharedFileRecord.column
      withSQL {
        update(SharedFileRecord as sf)
          .set(
            column.field("id")            -> record.id,
            column.field("projectId")     -> record.projectId,
            column.field("dir")           -> record.dir,
            column.field("name")          -> record.name,
            column.field("size")          -> record.size,
            column.field("typeId")        -> record.typeId,
            column.field("updatedUserId") -> record.updatedUserId,
            column.field("updated").->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
              // The ZonedDateTime is bound as a Timestamp built from its instant, so its zone
              // offset is not stored.
              ps.setTimestamp(idx, Timestamp.from(v.toInstant))
            })
          )
          .where
          .eq(column.field("id"), record.id)

      }.update().apply()(session)
      record
  }

  /**
   * Deletes by primary key only, with no project check. The affected-row count is discarded, so an
   * id that does not exist just deletes nothing.
   */
  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { session =>
    val column = SharedFileRecord.column
    withSQL {
      delete
        .from(SharedFileRecord)
        .where
        .eq(column.field("id"), id)

    }.update().apply()(session)
  }

}
