/*
 * Holds a pull request with its assignee, creator and updater embedded as whole User values. The
 * createdUserId and updatedUserId accessors derive ids from those users, so a pull request exposes
 * the same Option[UserId] audit fields as the other records. number counts within the repository,
 * unlike the id.
 */
package backlog.domain.model.pullrequest

import java.time.ZonedDateTime

import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.{ User, UserId }

/** A request to merge `branch` into `base` of a git repository; `number` counts per repository. */
case class PullRequest(id: PullRequestId,
                       projectId: ProjectId,
                       repositoryId: GitRepositoryId,
                       number: Int,
                       summary: String,
                       description: String,
                       base: String,
                       branch: String,
                       status: PullRequestStatus,
                       assignee: Option[User],
                       issueId: Option[IssueId],
                       mergeCommit: Option[String],
                       baseCommit: Option[String],
                       branchCommit: Option[String],
                       closedAt: Option[ZonedDateTime],
                       mergedAt: Option[ZonedDateTime],
                       createdUser: Option[User],
                       created: ZonedDateTime,
                       updatedUser: Option[User],
                       updated: ZonedDateTime) {

  /**
   * Maps the creator to its id: None when createdUser is None, and Some(user.id) when it is
   * Some(user).
   */
  def createdUserId: Option[UserId] = createdUser.map(_.id)

  /**
   * Derives the updater's id from updatedUser in the same way, giving None when updatedUser is
   * None.
   */
  def updatedUserId: Option[UserId] = updatedUser.map(_.id)
}
