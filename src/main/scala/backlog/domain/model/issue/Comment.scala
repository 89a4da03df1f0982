/*
 * A comment on an issue: its text, the field changes recorded with it, and who wrote and last
 * updated it.
 */
package backlog.domain.model.issue

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.{User, UserId}

case class Comment(
  id: CommentId,
  issueId: IssueId,
  projectId: ProjectId,
  content: Option[String],
  changelog: Seq[Changelog],
  createdUser: Option[User],
  created: ZonedDateTime,
  updatedUserId: Option[UserId],
  updated: ZonedDateTime
) {
  /**
   * None when no creating user is set.
   */
  def createdUserId: Option[UserId] = createdUser.map(_.id)
}
