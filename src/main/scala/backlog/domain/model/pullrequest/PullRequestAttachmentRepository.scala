/*
 * Declares the asynchronous store of pull request attachment records, each call taking an implicit
 * IOContext and returning a Future. Records are found by pull request plus id or file name, listed
 * or counted per pull request, and added or updated.
 */
package backlog.domain.model.pullrequest

import scala.concurrent.Future

import backlog.support.IOContext

trait PullRequestAttachmentRepository {

  def attachmentOfId(pullRequestId: PullRequestId, id: PullRequestAttachmentId)(
      implicit io: IOContext): Future[PullRequestAttachment]

  def allAttachmentOfPullRequest(pullRequestId: PullRequestId)(implicit io: IOContext): Future[List[PullRequestAttachment]]

  def attachmentOfPullRequestIdAndName(pullRequestId: PullRequestId, name: String)(
      implicit io: IOContext): Future[PullRequestAttachment]

  def countAttachmentOfPullRequest(pullRequestId: PullRequestId)(implicit io: IOContext): Future[Int]

  def add(attachment: PullRequestAttachment)(implicit io: IOContext): Future[PullRequestAttachment]

  def update(attachment: PullRequestAttachment)(implicit io: IOContext): Future[PullRequestAttachment]

  /**
   * Takes only the attachment id, not its pull request id.
   */
  def remove(attachmentId: PullRequestAttachmentId)(implicit io: IOContext): Future[Unit]
}
