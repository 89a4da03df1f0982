/*
 * Reads, inserts and updates a project's Subversion settings rows through ScalikeJDBC, with each
 * call running in the session that withDBSession(io) provides. findByProjectId maps at most one
 * row for a project, create inserts a row and builds the record from its own arguments plus the
 * generated key, and save rewrites every column of the row whose id matches the record.
 * ZonedDateTime fields are written as their instant, converted to a SQL timestamp.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.SubversionRecord
import backlog.support.IOContext

import scalikejdbc._

object SubversionDao extends DaoOnJDBC {
  /**
   * The "svn" alias qualifies columns in select and where clauses, while column gives the bare
   * column names that insert and update set.
   */
  val svn = SubversionRecord.syntax("svn")
  val column = SubversionRecord.column

  /**
   * single() yields None when no row has this project id and throws if several rows do, so callers
   * rely on at most one row per project.
   */
  def findByProjectId(projectId: Int)(implicit io: IOContext): Option[SubversionRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(SubversionRecord as svn)
          .where.eq(svn.projectId, projectId)
      }.map(SubversionRecord(svn.resultName)).single().apply()
    }
  def create(projectId: Int, typeId: Short, url: Option[String], svnUser: Option[String],
             svnPassword: Option[String], commitIssueUpdate: Boolean, createdUserId:Option[Int], created: ZonedDateTime,
             updatedUserId:Option[Int], updated: ZonedDateTime)(implicit io: IOContext): SubversionRecord =
    withDBSession(io) { session =>
      val generatedKey = withSQL {
        insert.into(SubversionRecord).namedValues(
          column.projectId -> projectId,
          column.typeId -> typeId,
          column.url -> url,
          column.svnUser -> svnUser,
          column.svnPassword -> svnPassword,
          column.commitIssueUpdate-> commitIssueUpdate,
          column.createdUserId -> createdUserId,
          // ZonedDateTime values are bound as SQL timestamps
          column.created.->(created)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant)) }),
          column.updatedUserId -> updatedUserId,
          column.updated.->(updated)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant)) })
        )
      }.updateAndReturnGeneratedKey().apply()(session)

      // The returned record echoes the arguments rather than re-reading the row; only id comes
      // from the database, as the generated Long key narrowed to Int.
      new SubversionRecord(
        id = generatedKey.toInt,
        projectId = projectId,
        typeId = typeId,
        url = url,
        svnUser = svnUser,
        svnPassword = svnPassword,
        commitIssueUpdate = commitIssueUpdate,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }

  def save(record: SubversionRecord)(implicit io: IOContext): SubversionRecord =
    withDBSession(io) { session =>
      // The where clause on id selects the row, so setting id writes back the same value.
      withSQL {
        update(SubversionRecord as svn)
          .set(
            column.id -> record.id,
            column.projectId -> record.projectId,
            column.typeId -> record.typeId,
            column.url -> record.url,
            column.svnUser -> record.svnUser,
            column.svnPassword -> record.svnPassword,
            column.commitIssueUpdate -> record.commitIssueUpdate,
            column.createdUserId -> record.createdUserId,
            // ZonedDateTime values are bound as SQL timestamps
            column.created.->(record.created)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant)) }),
            column.updatedUserId -> record.updatedUserId,
            column.updated.->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant)) })
          )
          .where.eq(svn.id, record.id)
      }.update().apply()(session)
      // The input is returned unchanged even when no row matched and zero rows were updated, so a
      // missing id raises no error here.
      record
    }
}
