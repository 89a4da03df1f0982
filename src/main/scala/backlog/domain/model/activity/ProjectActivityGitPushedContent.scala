/*
 * Activity content for a git push; revisionCount is stored apart from the revisions list.
 */
package backlog.domain.model.activity

case class ProjectActivityGitPushedContent(
    changeType: String,
    ref: String,
    repository: GitRepositorySnapshot,
    revisionCount: Int,
    revisionType: String,
    revisions: Seq[Revision]
) extends ProjectActivityContent
