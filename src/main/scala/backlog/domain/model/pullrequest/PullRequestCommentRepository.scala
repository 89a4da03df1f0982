/*
 * Declares the asynchronous store of pull request comments, each call taking an implicit
 * IOContext. A comment is read by its id alone or together with its pull request id, listed a page
 * at a time per pull request with a separate total count, and added or updated.
 */
package backlog.domain.model.pullrequest

import scala.concurrent.Future

import backlog.support.{ IOContext, Pagination }

trait PullRequestCommentRepository {

  def commentOfId(id: PullRequestCommentId)(implicit io: IOContext): Future[PullRequestComment]

  def commentOfId(pullRequestId: PullRequestId, id: PullRequestCommentId)(implicit io: IOContext): Future[PullRequestComment]

  def allCommentsOfPullRequest(pullRequestId: PullRequestId, pagination: Pagination)(
      implicit io: IOContext): Future[List[PullRequestComment]]

  def countAllCommentsOfPullRequest(pullRequestId: PullRequestId)(implicit io: IOContext): Future[Int]

  def add(comment: PullRequestComment)(implicit io: IOContext): Future[PullRequestComment]

  def update(comment: PullRequestComment)(implicit io: IOContext): Future[PullRequestComment]
}
