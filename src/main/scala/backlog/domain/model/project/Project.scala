package backlog.domain.model.project

import java.time.ZonedDateTime

import backlog.domain.model.config.{BacklogConfiguration, TextFormattingRule}
import backlog.domain.model.space.{Space, SpaceId, UserId}

case class Project(
  id: ProjectId,
  spaceId: SpaceId,
  projectKey: String,
  disabled: Int,
  name: String,
  displayOrder: Option[Int],
  archived: Boolean,
  useGantt: Boolean,
  useBurndown: Boolean,
  useResolvedForChart: Boolean,
  useParentChildIssue: Boolean,
  projectSetting: Option[ProjectSetting],
  icon: Option[String],
  textFormattingRule: Option[TextFormattingRule],
  createdUserId: Option[UserId],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
) {

  /** False when the project has no settings. */
  def projectLeaderCanEditProjectLeader: Boolean = projectSetting.exists(_.projectLeaderCanEditProjectLeader)

  /** False when the project has no settings. */
  def useWikiTreeView: Boolean = projectSetting.exists(_.useWikiTreeView)

  /** The project's own rule, or else the one its space resolves to. */
  def resolveTextFormattingRule(space: Space, configuration: BacklogConfiguration): TextFormattingRule =
    textFormattingRule.getOrElse(space.resolveTextFormattingRule(configuration))
}
