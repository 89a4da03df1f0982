/*
 * An issue with its fields resolved to domain objects: type, categories, versions, milestones,
 * assignee, custom field values, and the users who created and last updated it.
 */
package backlog.domain.model.issue

import java.time.{LocalDate, ZonedDateTime}

import backlog.domain.model.customfield.value.CustomFieldValue
import backlog.domain.model.project.{Category, IssueType, Priority, ProjectId, Resolution, Status, Version}
import backlog.domain.model.space.{User, UserId}

case class Issue(
  id: IssueId,
  projectId: ProjectId,
  key: IssueKey,
  issueType: IssueType,
  category: List[Category],
  summary: String,
  description: String,
  status: Status,
  resolution: Option[Resolution],
  priority: Priority,
  version: List[Version],
  milestone: List[Version],
  assignee: Option[User],
  startDate: Option[LocalDate],
  dueDate: Option[LocalDate],
  estimatedHours: Option[Float],
  actualHours: Option[Float],
  parentIssueId: Option[IssueId],
  customFieldValues: List[CustomFieldValue],
  createdUser: Option[User],
  created: ZonedDateTime,
  updatedUser: Option[User],
  updated: ZonedDateTime
) {
  /**
   * Another name for key.
   */
  def issueKey: IssueKey = key
  /**
   * The issue's number within its project, taken from key: for PROJECT-12 it is 12.
   */
  def keyId: Int = key.keyId
  /**
   * None when the user is absent; updatedUserId below works the same way on updatedUser.
   */
  def createdUserId: Option[UserId] = createdUser.map(_.id)
  def updatedUserId: Option[UserId] = updatedUser.map(_.id)
}
