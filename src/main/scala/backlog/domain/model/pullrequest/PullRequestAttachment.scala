package backlog.domain.model.pullrequest

import java.time.ZonedDateTime

import backlog.domain.model.space.{ User, UserId }

/** A file attached to a pull request; `path` is the stored file name given by the file repository. */
case class PullRequestAttachment(id: PullRequestAttachmentId,
                                 pullRequestId: PullRequestId,
                                 name: String,
                                 size: Int,
                                 path: Option[String],
                                 createdUser: Option[User],
                                 created: ZonedDateTime,
                                 updatedUserId: Option[UserId],
                                 updated: ZonedDateTime)
