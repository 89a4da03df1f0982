/*
 * Creates a bare repository where the RPC server reads it and points two branches at one commit.
 * It then checks that GitClientOnRPC lists the branches and makes refs/pull/N/head a symbolic ref
 * to the pull request's branch. A branch or repository that does not exist gives false or a failed
 * future.
 */
package backlog.port.adapter.git

import java.io.File

import backlog.TestServers
import backlog.TestServers.await
import backlog.domain.model.git.{ GitRepository, GitRepositoryId }
import backlog.domain.model.pullrequest.{ PullRequest, PullRequestId, PullRequestStatus }
import backlog.port.adapter.ClientFixtures._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{ AfterEach, Test }

import scala.concurrent.ExecutionContext.Implicits.global
import scala.sys.process._
import scala.util.Try

/**
 * Branches and pull request refs through the git RPC stand-in (stubs/gitrpc, started by .ci/run on
 * git.host:git.rpcPort), which serves the bare repositories under stubs/gitrpc/target/repos.
 */
class GitClientOnRPCTest {

  private val p = project()
  private val repository = GitRepository(GitRepositoryId(1), p.id, "app", None, None, 0, None, now, None, now)
  /**
   * The path is built from the space key, the project key and the repository name, the same names
   * the client calls are made with.
   */
  private val dir = new File(s"stubs/gitrpc/target/repos/${space.spaceKey}/${p.projectKey}/app.git").getAbsolutePath

  /**
   * A fixed user name and email let commit-tree run without any git config.
   */
  private def git(args: String*): String = (Seq("git", "--git-dir", dir, "-c", "user.name=t", "-c", "user.email=t@t") ++ args).!!.trim

  private def pullRequest(number: Int, branch: String) = PullRequest(PullRequestId(number), p.id, repository.id, number, "",
    "", "master", branch, PullRequestStatus.Open, None, None, None, None, None, None, None, None, now, None, now)

  /**
   * Removes the whole project folder after each test.
   */
  @AfterEach def removeRepository(): Unit = Seq("rm", "-rf", new File(dir).getParent).!

  @Test def branchesAndPullRequestRefsComeFromTheRepository(): Unit = {
    Seq("git", "init", "--bare", "-q", dir).!!
    // Prints the new commit's id, and both branches are set to it.
    val commit = git("commit-tree", "4b825dc642cb6eb9a060e54bf8d69288fbee4904", "-m", "init")
    Seq("master", "feature/login").foreach(b => git("update-ref", s"refs/heads/$b", commit))
    val client = TestServers.instance[GitClientOnRPC]

    assertEquals(Seq("feature/login", "master"), await(client.getRefs(space, p, repository)).branches.sorted)
    assertTrue(await(client.createSymbolicRef(space, p, repository, pullRequest(7, "feature/login"))))
    assertEquals("refs/heads/feature/login", git("symbolic-ref", "refs/pull/7/head"))
    assertFalse(await(client.createSymbolicRef(space, p, repository, pullRequest(8, "gone"))))
    // No ref is left behind for the missing branch.
    assertTrue(Try(git("symbolic-ref", "refs/pull/8/head")).isFailure)
    assertTrue(Try(await(client.getRefs(space, p, repository.copy(name = "none")))).isFailure)
  }
}
