/*
 * Records a Git repository's id, name and optional description for an activity.
 */
package backlog.domain.model.activity

import backlog.domain.model.git.GitRepositoryId

case class GitRepositorySnapshot(id: GitRepositoryId, name: String, description: Option[String])
