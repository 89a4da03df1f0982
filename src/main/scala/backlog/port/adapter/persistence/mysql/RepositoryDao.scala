/*
 * Reads and writes rows of the repository table through scalikejdbc's query DSL, mapping each
 * result row to a RepositoryRecord through the alias r. Every method runs its statement inside
 * withDBSession(io), so the caller's implicit IOContext decides which session is used. Single-row
 * lookups return Option, and project-wide lookups return a List ordered by displayOrder and then
 * id. create inserts a row and rebuilds the record from its own arguments plus the generated key,
 * while save and destroy target one row by the record's id.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.PreparedStatement
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.RepositoryRecord
import backlog.support.IOContext
import scalikejdbc._

object RepositoryDao extends DaoOnJDBC {
  /**
   * Table alias used by every select, which lets RepositoryRecord(r.resultName) read back the
   * aliased column names of each row.
   */
  val r = RepositoryRecord.syntax("r")

  /**
   * single() yields None when no row has this id, and scalikejdbc throws if more than one row
   * matches.
   */
  def find(id: Int)(implicit io: IOContext): Option[RepositoryRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(RepositoryRecord as r)
          .where
          .eq(r.field("id"), id)
      }.map(RepositoryRecord(r.resultName)).single().apply()
    }

  /**
   * Matches only when the id belongs to the given project, so an existing id under another project
   * gives None.
   */
  def findByProjectIdAndId(projectId: Int, id: Int)(
      implicit io: IOContext): Option[RepositoryRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(RepositoryRecord as r)
          .where
          .eq(r.field("projectId"), projectId)
          .and
          .eq(r.field("id"), id)
      }.map(RepositoryRecord(r.resultName)).single().apply()
    }

  /**
   * All three columns must match; if several rows share projectId, name and typeId, single()
   * throws rather than picking one.
   */
  def findByName(projectId: Int, name: String, typeId: Int)(implicit io: IOContext): Option[RepositoryRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(RepositoryRecord as r)
          .where
          .eq(r.field("projectId"), projectId)
          .and
          .eq(r.field("name"), name)
          .and
          .eq(r.field("typeId"), typeId)
      }.map(RepositoryRecord(r.resultName)).single().apply()
    }

  /**
   * Ties in displayOrder are broken by id, e.g. rows (displayOrder 1, id 7) and (displayOrder 1,
   * id 3) come back as id 3, then id 7.
   */
  def findByProjectId(projectId: Int, typeId: Int)(
      implicit io: IOContext): List[RepositoryRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(RepositoryRecord as r)
          .where
          .eq(r.field("projectId"), projectId)
          .and
          .eq(r.field("typeId"), typeId)
          .orderBy(r.field("displayOrder").asc, r.field("id").asc)
      }.map(RepositoryRecord(r.resultName)).list().apply()
    }

  /**
   * Same filter and ordering as findByProjectId but across several projects, so rows from
   * different projects are interleaved by displayOrder, not grouped by project.
   */
  def findByProjectIds(projectIds: Seq[Int], typeId: Int)(implicit io: IOContext): List[RepositoryRecord] = {
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(RepositoryRecord as r)
          .where
          .in(r.field("projectId"), projectIds)
          .and
          .eq(r.field("typeId"), typeId)
          .orderBy(r.field("displayOrder").asc, r.field("id").asc)
      }.map(RepositoryRecord(r.resultName)).list().apply()
    }
  }

  /**
   * Only description and hookUrl default to None. The returned record is assembled from the
   * arguments rather than re-read from the table, so values the database itself sets are not
   * reflected in it.
   */
  def create(
      projectId: Int,
      typeId: Short,
      name: String,
      description: Option[String] = None,
      hookUrl: Option[String] = None,
      displayOrder: Int,
      createdUserId: Option[Int],
      created: ZonedDateTime,
      updatedUserId: Option[Int],
      updated: ZonedDateTime
  )(implicit io: IOContext): RepositoryRecord = {

    withDBSession(io) { implicit session =>
      val column = RepositoryRecord.column
      val generatedKey = withSQL {
        insert
          .into(RepositoryRecord)
          .namedValues(
            column.field("projectId")     -> projectId,
            column.field("typeId")        -> typeId,
            column.field("name")          -> name,
            column.field("description")   -> description,
            column.field("hookUrl")       -> hookUrl,
            column.field("displayOrder")  -> displayOrder,
            column.field("createdUserId") -> createdUserId,
            // timestamps are bound explicitly from the instant of the zoned date-time
            column.field("created").->(created)(ParameterBinderFactory[ZonedDateTime] {
              // Timestamp.from keeps the instant and drops the zone, so the same moment expressed
              // in two different zones binds the same value.
              value => (stmt: PreparedStatement, idx: Int) =>
                stmt.setTimestamp(idx, java.sql.Timestamp.from(value.toInstant))
            }),
            column.field("updatedUserId") -> updatedUserId,
            column.field("updated").->(updated)(ParameterBinderFactory[ZonedDateTime] {
              value => (stmt: PreparedStatement, idx: Int) =>
                stmt.setTimestamp(idx, java.sql.Timestamp.from(value.toInstant))
            })
          )
      }.updateAndReturnGeneratedKey().apply()

      RepositoryRecord(
        id = generatedKey.toInt,
        projectId = projectId,
        typeId = typeId,
        name = name,
        description = description,
        hookUrl = hookUrl,
        displayOrder = displayOrder,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }
  }

  /**
   * Overwrites every column, id included, of the row whose id equals record.id. The given record
   * is returned as is, and the row count from update() is not passed on, so the result is the same
   * whether or not a row matched.
   */
  def save(record: RepositoryRecord)(implicit io: IOContext): RepositoryRecord = {
    withDBSession(io) { implicit session =>
      val column = RepositoryRecord.column
      withSQL {
        update(RepositoryRecord as r)
          .set(
            column.field("id")            -> record.id,
            column.field("projectId")     -> record.projectId,
            column.field("typeId")        -> record.typeId,
            column.field("name")          -> record.name,
            column.field("description")   -> record.description,
            column.field("hookUrl")       -> record.hookUrl,
            column.field("displayOrder")  -> record.displayOrder,
            column.field("createdUserId") -> record.createdUserId,
            column.field("created").->(record.created)(ParameterBinderFactory[ZonedDateTime] {
              value => (stmt: PreparedStatement, idx: Int) =>
                stmt.setTimestamp(idx, java.sql.Timestamp.from(value.toInstant))
            }),
            column.field("updatedUserId") -> record.updatedUserId,
            column.field("updated").->(record.updated)(ParameterBinderFactory[ZonedDateTime] {
              value => (stmt: PreparedStatement, idx: Int) =>
                stmt.setTimestamp(idx, java.sql.Timestamp.from(value.toInstant))
            })
          )
          .where
          .eq(column.field("id"), record.id)
      }.update().apply()
      record
    }
  }

  /**
   * Deletes by id alone; the record's other fields play no part, and the deleted-row count is not
   * returned.
   */
  def destroy(record: RepositoryRecord)(implicit io: IOContext): Unit = {
    withDBSession(io) { implicit session =>
      val column = RepositoryRecord.column
      withSQL {
        delete
          .from(RepositoryRecord)
          .where
          .eq(column.field("id"), record.id)
      }.update().apply()
    }
  }

  /**
   * Removes every repository of the given type in the project and returns how many rows were
   * deleted, 0 when none matched.
   */
  def destroyByProjectId(projectId: Int, typeId: Short)(implicit io: IOContext): Int = {
    withDBSession(io) { implicit session =>
      val column = RepositoryRecord.column
      withSQL {
        delete
          .from(RepositoryRecord)
          .where
          .eq(column.field("projectId"), projectId)
          .and
          .eq(column.field("typeId"), typeId)
      }.update().apply()
    }
  }

}
