package backlog.domain.model.pullrequest

import java.time.ZonedDateTime

import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.space.UserId

/** The highest pull request number given so far in a repository. */
case class MaxPullRequestNumber(repositoryId: GitRepositoryId,
                                maxNumber: Int,
                                createdUserId: Option[UserId],
                                created: ZonedDateTime,
                                updatedUserId: Option[UserId],
                                updated: ZonedDateTime)
