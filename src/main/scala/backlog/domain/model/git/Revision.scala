package backlog.domain.model.git

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId

/** A commit recorded for a repository; `authorUserId` is the user the author was matched to, if any. */
case class Revision(id: RevisionId,
                    repositoryId: GitRepositoryId,
                    revision: String,
                    message: Option[String],
                    author: Option[String],
                    authorMailAddress: Option[String],
                    authorUserId: Option[UserId],
                    committedOn: ZonedDateTime,
                    createdUserId: Option[UserId],
                    created: ZonedDateTime,
                    updatedUserId: Option[UserId],
                    updated: ZonedDateTime)
