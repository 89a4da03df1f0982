/*
 * Holds a project's optional settings; Project reads both flags through projectSetting.exists, so
 * a project without settings yields false.
 */
package backlog.domain.model.project

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId

case class ProjectSetting(
  projectId: ProjectId,
  projectLeaderCanEditProjectLeader: Boolean,
  useWikiTreeView: Boolean,
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
)
