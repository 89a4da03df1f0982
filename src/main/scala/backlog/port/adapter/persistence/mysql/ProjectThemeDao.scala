/*
 * Maps project theme records to a table through scalikejdbc's query DSL: a lookup by project id,
 * an insert that returns the new row, a full-row update and a delete by id. Each method runs its
 * SQL inside withDBSession with the caller's implicit IOContext, and hands the resulting session
 * to the query as an implicit.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.ProjectThemeRecord

import backlog.support.IOContext
import scalikejdbc._

object ProjectThemeDao extends DaoOnJDBC {

  /**
   * The alias "pt" qualifies column names in selects, and its resultName reads them back out of
   * the result set.
   */
  val pt = ProjectThemeRecord.syntax("pt")
  /**
   * Column names without an alias, used by the insert, update and delete statements.
   */
  val column = ProjectThemeRecord.column

  /**
   * Finds the theme row whose projectId matches; None when no row matches, while scalikejdbc's
   * single() fails if several rows match.
   */
  def findByProjectId(projectId: Int)(implicit io: IOContext): Option[ProjectThemeRecord] = {
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(ProjectThemeRecord as pt)
          .where
          .eq(pt.field("projectId"), projectId)
      }.map(rs => ProjectThemeRecord(pt.resultName)(rs)).single().apply()
    }
  }

  /**
   * Only projectId, themeType, created and updated are required; each Option left as None is bound
   * as a null column value.
   */
  def create(
      projectId: Int,
      themeType: Int,
      headerImage: Option[Boolean] = None,
      headerImageRepeat: Option[Boolean] = None,
      headerImageAlign: Option[Int] = None,
      headerBackgroundColor: Option[String] = None,
      createdUserId: Option[Int] = None,
      created: ZonedDateTime,
      updatedUserId: Option[Int] = None,
      updated: ZonedDateTime
  )(implicit io: IOContext): ProjectThemeRecord = {
    withDBSession(io) { implicit session =>
          // The database assigns the id; the key comes back as a Long.
          val generatedKey = withSQL {
            insert
              .into(ProjectThemeRecord)
              .columns(
                column.field("projectId"),
                column.field("themeType"),
                column.field("headerImage"),
                column.field("headerImageRepeat"),
                column.field("headerImageAlign"),
                column.field("headerBackgroundColor"),
                column.field("createdUserId"),
                column.field("created"),
                column.field("updatedUserId"),
                column.field("updated")
              )
              .values(
                projectId,
                themeType,
                headerImage,
                headerImageRepeat,
                headerImageAlign,
                headerBackgroundColor,
                createdUserId,
                created,
                updatedUserId,
                updated
              )
          }.updateAndReturnGeneratedKey().apply()

          // The record is built from the arguments plus the narrowed id rather than re-read, so
          // any column defaults set by the database are not reflected.
          ProjectThemeRecord(
            id = generatedKey.toInt,
            projectId = projectId,
            themeType = themeType,
            headerImage = headerImage,
            headerImageRepeat = headerImageRepeat,
            headerImageAlign = headerImageAlign,
            headerBackgroundColor = headerBackgroundColor,
            createdUserId = createdUserId,
            created = created,
            updatedUserId = updatedUserId,
            updated = updated)
    }
  }

  /**
   * Every column, including id itself, is overwritten from the entity in the row with that id.
   */
  def save(entity: ProjectThemeRecord)(implicit io: IOContext): ProjectThemeRecord = {
    withDBSession(io) { implicit session =>
      withSQL {
        update(ProjectThemeRecord)
          .set(
            column.field("id") -> entity.id,
            column.field("projectId") -> entity.projectId,
            column.field("themeType") -> entity.themeType,
            column.field("headerImage") -> entity.headerImage,
            column.field("headerImageRepeat") -> entity.headerImageRepeat,
            column.field("headerImageAlign") -> entity.headerImageAlign,
            column.field("headerBackgroundColor") -> entity.headerBackgroundColor,
            column.field("createdUserId") -> entity.createdUserId,
            column.field("created") -> entity.created,
            column.field("updatedUserId") -> entity.updatedUserId,
            column.field("updated") -> entity.updated
          )
          .where
          .eq(column.field("id"), entity.id)
      }.update().apply()
      // The entity is returned as passed; the affected-row count is discarded, so a missing id
      // goes unreported.
      entity
    }
  }

  def destroy(entity: ProjectThemeRecord)(implicit io: IOContext): Unit = {
    withDBSession(io) { implicit session =>
      // Only the id is used to pick the row; the entity's other fields play no part.
      withSQL { delete.from(ProjectThemeRecord).where.eq(column.field("id"), entity.id) }.update().apply()
    }
  }

}
