/*
 * Serves branch listings and symbolic-ref creation by calling a remote git RPC driver that is
 * built once from the configured git host and RPC port. Each public method runs its remote call
 * inside a Future on the caller's execution context, not on the calling thread. Both methods first
 * build a Context from the space key, project key and repository name, which tells the RPC side
 * which repository to act on.
 */
package backlog.port.adapter.git

import javax.inject.Inject

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.git.{GitClient, GitRefs, GitRepository}
import backlog.domain.model.project.Project
import backlog.domain.model.pullrequest.PullRequest
import backlog.domain.model.space.Space
import backlog.git.rpc.{Context, GitRPCClient => GitRPCClientDriver}

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}

class GitClientOnRPC @Inject()(configuration: BacklogConfiguration) extends GitClient {

  /**
   * Constructed once with the instance and shared by both methods; getRPC() is called afresh for
   * each request.
   */
  val gitRpcClient = new GitRPCClientDriver(
    configuration.git.host,
    configuration.git.rpcPort
  )

  override def getRefs(space: Space, project: Project, gitRepository: GitRepository)
                      (implicit executor: ExecutionContext): Future[GitRefs] = {
    // An exception thrown while building the context or making the call fails the returned Future
    // instead of reaching the caller directly.
    Future {
      val ctx = newContext(space, project, gitRepository)
      val branches = gitRpcClient.getRPC().getBranches(ctx)
      // The driver returns a Java collection, which is converted to a Scala view for GitRefs.
      new GitRefs(branches.asScala)
    }
  }

  override def createSymbolicRef(space: Space, project: Project, gitRepository: GitRepository, pullRequest: PullRequest)
                                (implicit executor: ExecutionContext): Future[Boolean] = {
    Future {
      val ctx = newContext(space, project, gitRepository)
      // Sends the pull request's number and branch; the Boolean is the driver's own answer.
      gitRpcClient.getRPC().createSymbolicRef(ctx, pullRequest.number, pullRequest.branch)
    }
  }

  private def newContext(space: Space, project: Project, repository: GitRepository): Context = {
    val ctx = new Context()
    ctx.spaceKey   = space.spaceKey
    ctx.projectKey = project.projectKey
    ctx.repoName   = repository.name
    ctx
  }
}
