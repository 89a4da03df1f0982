package backlog.domain.model.pullrequest

import java.time.ZonedDateTime

import backlog.domain.model.space.{ User, UserId }

/** A comment on a pull request; the blob ids, file path and position are set for comments on a diff line. */
case class PullRequestComment(id: PullRequestCommentId,
                              pullRequestId: PullRequestId,
                              oldBlobId: Option[String],
                              newBlobId: Option[String],
                              filePath: Option[String],
                              position: Option[Int],
                              content: String,
                              changelog: Seq[PullRequestChangelog],
                              createdUser: Option[User],
                              created: ZonedDateTime,
                              updatedUserId: Option[UserId],
                              updated: ZonedDateTime) {

  def createdUserId: Option[UserId] = createdUser.map(_.id)
}
