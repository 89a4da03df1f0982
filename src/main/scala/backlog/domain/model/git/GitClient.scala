package backlog.domain.model.git

import scala.concurrent.{ ExecutionContext, Future }

import backlog.domain.model.project.Project
import backlog.domain.model.pullrequest.PullRequest
import backlog.domain.model.space.Space

/** Talks to the git server that hosts the repositories. */
trait GitClient {

  def getRefs(space: Space, project: Project, gitRepository: GitRepository)(
      implicit executor: ExecutionContext): Future[GitRefs]

  /** Creates the ref that points at the pull request's branch; true when it was created. */
  def createSymbolicRef(space: Space, project: Project, gitRepository: GitRepository, pullRequest: PullRequest)(
      implicit executor: ExecutionContext): Future[Boolean]
}
