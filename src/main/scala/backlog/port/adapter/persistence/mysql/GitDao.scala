/*
 * Reads and writes GitRecord rows through the scalikejdbc query DSL, with each call running in a
 * session that withDBSession obtains from the implicit IOContext. The lookups filter by one or
 * several project ids and map rows with the "g" alias. create inserts a row and builds the record
 * from its arguments plus the generated key, while save overwrites every column of the row whose
 * id matches. ZonedDateTime values are bound as SQL timestamps from their instant, so the zone
 * itself is not stored.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.GitRecord
import backlog.support.IOContext

import scalikejdbc._

object GitDao extends DaoOnJDBC {
  /**
   * Alias shared by both select queries and their resultName mapping.
   */
  val g = GitRecord.syntax("g")

  val column = GitRecord.column

  /**
   * Yields None when no row matches; single() fails if several rows share the project id.
   */
  def findByProjectId(projectId: Int)(implicit io: IOContext): Option[GitRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(GitRecord as g).where.eq(g.field("projectId"), projectId)
    }.map(GitRecord(g.resultName)).single().apply()
  }

  /**
   * No ORDER BY is given, so the list order is whatever the database returns.
   */
  def findByProjectIds(projectIds: Seq[Int])(implicit io: IOContext): List[GitRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(GitRecord as g).where.in(g.field("projectId"), projectIds)
    }.map(GitRecord(g.resultName)).list().apply()
  }

  def create(projectId: Int,
             typeId: Short,
             commitIssueUpdate: Boolean,
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime)
            (implicit io: IOContext): GitRecord = withDBSession(io) { session =>
    // The session is not implicit here, so it is passed to apply explicitly.
    val generatedKey = withSQL {
      insert.into(GitRecord).namedValues(
        column.field("projectId") -> projectId,
        column.field("typeId") -> typeId,
        column.field("commitIssueUpdate") -> commitIssueUpdate,
        column.field("createdUserId") -> createdUserId,
        column.field("created").->(created)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant)) }),
        column.field("updatedUserId") -> updatedUserId,
        column.field("updated").->(updated)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant)) }))
    }.updateAndReturnGeneratedKey.apply()(session)

    // The generated key arrives as a Long and is narrowed with toInt; the record is built from the
    // arguments, not re-read.
    GitRecord(id = generatedKey.toInt,
      projectId = projectId,
      typeId = typeId,
      commitIssueUpdate = commitIssueUpdate,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated)
  }

  def save(record: GitRecord)(implicit io: IOContext): GitRecord = withDBSession(io) { session =>
    // Shadows the object-level column with the same value.
    val column = GitRecord.column
    withSQL {
      update(GitRecord).set(
        column.field("id") -> record.id,
        column.field("projectId") -> record.projectId,
        column.field("typeId") -> record.typeId,
        column.field("commitIssueUpdate") -> record.commitIssueUpdate,
        column.field("createdUserId") -> record.createdUserId,
        column.field("created").->(record.created)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant)) }),
        column.field("updatedUserId") -> record.updatedUserId,
        column.field("updated").->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant)) }))
        .where.eq(column.field("id"), record.id)
    }.update().apply()(session)
    // Returns the input as given, even when the update matched no row.
    record
  }

}
