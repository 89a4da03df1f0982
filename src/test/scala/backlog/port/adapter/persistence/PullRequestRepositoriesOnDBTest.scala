/*
 * Runs the pull request repositories against the test database. It covers maximum numbers per git
 * repository, pull requests with their users and updates, queries that filter and count, comments
 * with changelogs and paging, and attachments. Each test makes its own ids with unique(). The
 * helpers add rows and return what the repository gives back, and the asserts later compare these
 * whole against fresh reads.
 */
package backlog.port.adapter.persistence

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

import backlog.TestServers
import backlog.TestServers.{ await, io, unique, missing }
import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.pullrequest._
import backlog.domain.model.space.{ Role, SpaceId, User, UserId }
import backlog.support.{ Order, PaginationQuery }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Try

/** Pull requests of git repositories, their numbers, comments and attachments. */
class PullRequestRepositoriesOnDBTest {

  private val pullRequests = TestServers.instance[PullRequestRepositoryOnDB]
  /**
   * Cut to whole seconds, so timestamps written in the records compare equal to those the asserts
   * read back.
   */
  private val now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS)
  private def user(id: Int) = User(UserId(id), SpaceId(1), s"u$id", s"u$id@example.com", None, s"user $id", Role.Developer,
    None, None, None, None, 0, None, None, now, None, now)
  /**
   * Lazy, so the user row is added on first use only; its userId is replaced by a pr-prefixed
   * value from unique().
   */
  private lazy val stored = await(TestServers.instance[UserRepositoryOnDB].add(user(0).copy(userId = s"pr${unique()}")))
  private def pr(project: ProjectId, repo: GitRepositoryId, number: Int, status: PullRequestStatus = PullRequestStatus.Open,
                 assignee: Option[User] = None, issue: Option[IssueId] = None, creator: Option[User] = None,
                 baseCommit: Option[String] = None, branchCommit: Option[String] = None) =
    // Adds a pull request with id 0, titled #number on branch feature-number against master. It
    // returns the record that add gives back, whose id the tests use for later lookups.
    await(pullRequests.add(PullRequest(PullRequestId(0), project, repo, number, s"#$number", "text", "master", s"feature-$number",
      status, assignee, issue, None, baseCommit, branchCommit, None, None, creator, now, creator, now)))

  @Test def numbersArePerRepository(): Unit = {
    val numbers = TestServers.instance[MaxPullRequestNumberRepositoryOnDB]
    val project = ProjectId(unique())
    val (r1, r2) = (GitRepositoryId(unique()), GitRepositoryId(unique()))
    // With no row yet the result is None, not zero. After this, r1 goes to 2 while r2 stays at 1.
    assertEquals(None, await(numbers.optMaxPullRequestNumberOfRepository(r1)))
    val max1 = await(numbers.add(MaxPullRequestNumber(r1, 1, None, now, None, now)))
    await(numbers.add(MaxPullRequestNumber(r2, 1, None, now, None, now)))
    await(numbers.update(max1.copy(maxNumber = 2)))
    assertEquals((Some(2), Some(1)), (await(numbers.optMaxPullRequestNumberOfRepository(r1)).map(_.maxNumber),
      await(numbers.optMaxPullRequestNumberOfRepository(r2)).map(_.maxNumber)))

    val Seq(a1, a2, b1) = Seq((r1, 1), (r1, 2), (r2, 1)).map { case (r, n) => pr(project, r, n) }
    assertEquals(Seq(a1, a2, b1), Seq((r1, 1), (r1, 2), (r2, 1)).map { case (r, n) => await(pullRequests.pullRequestOfNumber(r, n)) })
    // Number 2 exists only in r1, so looking it up in r2 finds nothing.
    assertTrue(missing(pullRequests.pullRequestOfNumber(r2, 2)))
  }

  @Test def pullRequestIsAssembledWithItsUsersAndUpdated(): Unit = {
    val added = pr(ProjectId(unique()), GitRepositoryId(unique()), 1, assignee = Some(stored), creator = Some(stored),
      baseCommit = Some("b1"), branchCommit = Some("c1"))
    // Equality with the added record shows that the assignee and creator come back as full users.
    assertEquals(added, await(pullRequests.pullRequestOfId(added.id)))
    // The update changes status, merge data and branch commit and clears the assignee; all of
    // these must show in the next read.
    val merged = added.copy(status = PullRequestStatus.Merged, mergeCommit = Some("abc"), mergedAt = Some(now), assignee = None,
      branchCommit = Some("c2"))
    await(pullRequests.update(merged))
    assertEquals(merged, await(pullRequests.pullRequestOfId(added.id)))
    // An id far beyond any added one makes pullRequestOfId fail instead of returning a value.
    assertTrue(Try(await(pullRequests.pullRequestOfId(PullRequestId(added.id.value + 1000000)))).isFailure)
  }

  @Test def pullRequestsAreFoundByQueryIssueAndUser(): Unit = {
    val (project, repo, issue) = (ProjectId(unique()), GitRepositoryId(unique()), IssueId(unique()))
    val Seq(u1, u2) = Seq(unique(), unique()).map(user)
    val open = pr(project, repo, 1, assignee = Some(u1), issue = Some(issue))
    val closed = pr(project, repo, 2, PullRequestStatus.Closed, assignee = Some(u1), creator = Some(u2))
    val mine = pr(project, repo, 3, creator = Some(u1), issue = Some(issue))
    // Number 4 is in another project but the same repository, so the repository-based queries
    // below still include it.
    pr(ProjectId(unique()), repo, 4, assignee = Some(u1))
    def query(status: List[PullRequestStatus] = Nil, assignee: List[User] = Nil, issues: List[IssueId] = Nil,
              creator: List[User] = Nil, offset: Option[Int] = None, count: Int = 10) = {
      // Users go to the repository as their ids. The same filters, offset and count feed both the
      // list query and the count query.
      val args = (status, assignee.map(_.id), issues, creator.map(_.id))
      (await(pullRequests.allPullRequestOfQuery(repo, args._1, args._2, args._3, args._4, offset, count)).map(_.number).sorted,
        await(pullRequests.countPullRequestOfQuery(repo, args._1, args._2, args._3, args._4, offset, count)))
    }
    assertEquals((List(1, 2, 3, 4), 4), query())
    // Worked example: u1 is assignee of 1, 2 and 4, so those three match and the count is 3.
    assertEquals((List(1, 2, 4), 3), query(assignee = List(u1)))
    // Open status plus any of the listed issues: 1 and 3 carry the issue, 2 is closed, and 4 is
    // open but has no issue.
    assertEquals((List(1, 3), 2), query(status = List(PullRequestStatus.Open), issues = List(issue, IssueId(unique()))))
    assertEquals((List(2), 1), query(creator = List(u2)))
    // count caps the list: four pull requests match, but only two come back.
    assertEquals(2, query(count = 2)._1.length)
    assertEquals(List(open.id, mine.id), await(pullRequests.allPullRequestOfIssue(project, issue)).map(_.id))
    // u1 is assignee of open and creator of mine. closed and number 4 are also assigned to u1 but
    // are not among the results.
    assertEquals(Set(open.id, mine.id), await(pullRequests.allMyRequest(u1.id, Seq(project))).map(_.id).toSet)
    assertEquals(Set(open.id, closed.id), await(pullRequests.allPullRequestOfId(List(open.id, closed.id))).map(_.id).toSet)
  }

  @Test def commentsKeepTheirChangelogAndArePagedById(): Unit = {
    val comments = TestServers.instance[PullRequestCommentRepositoryOnDB]
    val (pullRequest, other) = (PullRequestId(unique()), PullRequestId(unique()))
    val changelog = List(PullRequestChangelog("status", Some("1"), Some("2")), PullRequestChangelog("assignee", None, Some("u")))
    // Each comment is created minutesAgo before now, so first is the oldest and is also added
    // first.
    def comment(text: String, minutesAgo: Int, log: List[PullRequestChangelog] = Nil) = await(comments.add(PullRequestComment(
      PullRequestCommentId(0), pullRequest, None, None, Some("a.txt"), Some(3), text, log, Some(stored), now.minusMinutes(minutesAgo), None, now)))
    val first = comment("first", 3, changelog)
    val Seq(second, third) = Seq(("second", 2), ("third", 1)).map { case (t, m) => comment(t, m) }
    assertEquals(first, await(comments.commentOfId(first.id)))
    assertEquals(first, await(comments.commentOfId(pullRequest, first.id)))
    assertTrue(missing(comments.commentOfId(other, first.id)))

    def page(p: PaginationQuery) = await(comments.allCommentsOfPullRequest(pullRequest, p)).map(_.content)
    // By default the highest id comes first.
    assertEquals(List("third", "second", "first"), page(PaginationQuery()))
    assertEquals(List("first", "second"), page(PaginationQuery(order = Order.Ascending, count = 2)))
    // offset is a comment id: the page holds the comments with smaller ids than third, in the
    // default order.
    assertEquals(List("second", "first"), page(PaginationQuery(offset = Some(third.id.value.toLong))))
    // since keeps only the ids above second.
    assertEquals(List("third"), page(PaginationQuery(since = Some(second.id.value.toLong))))
    assertEquals(3, await(comments.countAllCommentsOfPullRequest(pullRequest)))

    await(comments.update(second.copy(content = "edited", changelog = changelog)))
    // The update replaces both the content and the changelog list.
    assertEquals(("edited", changelog), { val c = await(comments.commentOfId(second.id)); (c.content, c.changelog) })
  }

  @Test def attachmentsAreFoundThroughTheirPullRequest(): Unit = {
    val attachments = TestServers.instance[PullRequestAttachmentRepositoryOnDB]
    val (pullRequest, other) = (PullRequestId(unique()), PullRequestId(unique()))
    def attach(p: PullRequestId, name: String) =
      await(attachments.add(PullRequestAttachment(PullRequestAttachmentId(0), p, name, 10, Some(s"stored-$name"), Some(stored), now, None, now)))
    val Seq(a, b) = Seq("a.png", "b.png").map(attach(pullRequest, _))
    // Same name under another pull request, so the lookups by name and by id must keep to their
    // own pull request.
    attach(other, "a.png")
    assertEquals(a, await(attachments.attachmentOfId(pullRequest, a.id)))
    assertTrue(missing(attachments.attachmentOfId(other, a.id)))
    assertEquals(b, await(attachments.attachmentOfPullRequestIdAndName(pullRequest, "b.png")))
    assertEquals((Set(a, b), 2), (await(attachments.allAttachmentOfPullRequest(pullRequest)).toSet, await(attachments.countAttachmentOfPullRequest(pullRequest))))
    // Clearing path to None must survive the round trip.
    await(attachments.update(a.copy(name = "c.png", path = None)))
    assertEquals(a.copy(name = "c.png", path = None), await(attachments.attachmentOfId(pullRequest, a.id)))
    await(attachments.remove(a.id))
    assertEquals(List(b), await(attachments.allAttachmentOfPullRequest(pullRequest)))
  }
}
