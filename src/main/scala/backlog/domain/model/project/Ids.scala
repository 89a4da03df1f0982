package backlog.domain.model.project

import backlog.domain.model.group.GroupId
import backlog.domain.model.space.UserId

// The single-value ids print as their bare value: callers build file paths and index fields from `id.toString`.

case class ProjectId(value: Int) {
  override def toString: String = value.toString
}

case class CategoryId(value: Int) {
  override def toString: String = value.toString
}

case class IssueTypeId(value: Int) {
  override def toString: String = value.toString
}

case class DefaultIssueTypeId(value: Int) {
  override def toString: String = value.toString
}

case class VersionId(value: Int) {
  override def toString: String = value.toString
}

case class ProjectThemeId(value: Int) {
  override def toString: String = value.toString
}

/** A user's membership of a project. */
case class ProjectUserId(projectId: ProjectId, userId: UserId)

/** A group's membership of a project. */
case class ProjectGroupId(projectId: ProjectId, groupId: GroupId)
