/*
 * Declares the asynchronous store of pull requests, each call taking an implicit IOContext and
 * returning a Future. Pull requests are found by id, by number within a Git repository, by a list
 * of ids, by linked issue within a project, or by a user across projects. A filtered query lists
 * them a page at a time and a twin query counts them, and a pull request is added or updated and
 * returned as stored.
 */
package backlog.domain.model.pullrequest

import scala.concurrent.Future

import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.support.IOContext

trait PullRequestRepository {

  def pullRequestOfId(pullRequestId: PullRequestId)(implicit io: IOContext): Future[PullRequest]

  /**
   * The number is looked up within one Git repository, so the same number can exist in other
   * repositories.
   */
  def pullRequestOfNumber(repositoryId: GitRepositoryId, number: Int)(implicit io: IOContext): Future[PullRequest]

  def allMyRequest(userId: UserId, projectIds: Seq[ProjectId])(implicit io: IOContext): Future[List[PullRequest]]

  def allPullRequestOfId(ids: List[PullRequestId])(implicit io: IOContext): Future[List[PullRequest]]

  def allPullRequestOfIssue(projectId: ProjectId, issueId: IssueId)(implicit io: IOContext): Future[List[PullRequest]]

  def allPullRequestOfQuery(repositoryId: GitRepositoryId,
                            statusId: List[PullRequestStatus],
                            assigneeId: List[UserId],
                            issueId: List[IssueId],
                            createdUserId: List[UserId],
                            offset: Option[Int],
                            count: Int)(implicit io: IOContext): Future[List[PullRequest]]

  /**
   * Takes the same arguments as allPullRequestOfQuery, paging ones included, so a caller can pass
   * one set of filters to both.
   */
  def countPullRequestOfQuery(repositoryId: GitRepositoryId,
                              statusId: List[PullRequestStatus],
                              assigneeId: List[UserId],
                              issueId: List[IssueId],
                              createdUserId: List[UserId],
                              offset: Option[Int],
                              count: Int)(implicit io: IOContext): Future[Int]

  def countByCreatedOrAssigned(userId: UserId)(implicit io: IOContext): Future[Int]

  def add(pullRequest: PullRequest)(implicit io: IOContext): Future[PullRequest]

  def update(pullRequest: PullRequest)(implicit io: IOContext): Future[PullRequest]
}
