/*
 * Bundles a Git repository with its HTTP and SSH URLs, last push time and any known creator and
 * updater.
 */
package backlog.application.api.git

import java.time.ZonedDateTime

import backlog.domain.model.git.GitRepository
import backlog.domain.model.space.User

case class GitRepositoryJson(
    gitRepository: GitRepository,
    httpUrl: String,
    sshUrl: String,
    pushedAt: Option[ZonedDateTime],
    createdUser: Option[User],
    updatedUser: Option[User]
)
