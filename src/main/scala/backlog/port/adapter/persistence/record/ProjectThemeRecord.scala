/*
 * Maps rows of the project_theme table to an immutable record and turns that record into the
 * domain ProjectTheme. The companion's apply reads a row by the result names of a query alias, and
 * toProjectTheme then wraps the raw ids and defaults absent header flags.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.project.{ProjectId, ProjectTheme, ProjectThemeId, ThemeType}
import backlog.domain.model.space.UserId
import scalikejdbc._
import scalikejdbc.jsr310._

/**
 * Nullable columns are Options, while id, projectId, themeType and both timestamps must be present
 * in every row.
 */
case class ProjectThemeRecord(id: Int,
                              projectId: Int,
                              themeType: Int,
                              headerImage: Option[Boolean] = None,
                              headerImageRepeat: Option[Boolean] = None,
                              headerImageAlign: Option[Int] = None,
                              headerBackgroundColor: Option[String] = None,
                              createdUserId: Option[Int] = None,
                              created: ZonedDateTime,
                              updatedUserId: Option[Int] = None,
                              updated: ZonedDateTime)

object ProjectThemeRecord extends SQLSyntaxSupport[ProjectThemeRecord] {

  override val tableName = "project_theme"

  /**
   * Listing the columns here means the column list does not have to be loaded from database
   * metadata.
   */
  override val columns = Seq(
    "ID", "PROJECT_ID", "THEME_TYPE", "HEADER_IMAGE", "HEADER_IMAGE_REPEAT", "HEADER_IMAGE_ALIGN",
    "HEADER_BACKGROUND_COLOR", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED"
  )

  /**
   * Delegates to the ResultName form, so both forms read rows the same way.
   */
  def apply(pt: SyntaxProvider[ProjectThemeRecord])(rs: WrappedResultSet): ProjectThemeRecord = apply(pt.resultName)(rs)

  /**
   * For Option fields, rs.get yields None when the column is SQL NULL.
   */
  def apply(pt: ResultName[ProjectThemeRecord])(rs: WrappedResultSet): ProjectThemeRecord = ProjectThemeRecord(
    id = rs.get(pt.id),
    projectId = rs.get(pt.projectId),
    themeType = rs.get(pt.themeType),
    headerImage = rs.get(pt.headerImage),
    headerImageRepeat = rs.get(pt.headerImageRepeat),
    headerImageAlign = rs.get(pt.headerImageAlign),
    headerBackgroundColor = rs.get(pt.headerBackgroundColor),
    createdUserId = rs.get(pt.createdUserId),
    created = rs.get(pt.created),
    updatedUserId = rs.get(pt.updatedUserId),
    updated = rs.get(pt.updated)
  )

  /**
   * A NULL HEADER_IMAGE becomes false, but headerImageAlign and headerBackgroundColor stay
   * optional.
   */
  def toProjectTheme(record: ProjectThemeRecord): ProjectTheme = new ProjectTheme(
    ProjectThemeId(record.id),
    ProjectId(record.projectId),
    ThemeType(record.themeType),
    record.headerImage.getOrElse(false),
    record.headerImageRepeat.getOrElse(false),
    record.headerImageAlign,
    record.headerBackgroundColor,
    record.createdUserId.map(UserId(_)),
    record.created,
    record.updatedUserId.map(UserId(_)),
    record.updated
  )
}
