/*
 * Holds a project's colour theme and header image choices. themeType is a stored ThemeType code,
 * and the header alignment and background colour are optional.
 */
package backlog.domain.model.project

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId

case class ProjectTheme(
  id: ProjectThemeId,
  projectId: ProjectId,
  themeType: ThemeType,
  headerImage: Boolean,
  headerImageRepeat: Boolean,
  headerImageAlign: Option[Int],
  headerBackgroundColor: Option[String],
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
)
