/*
 * Declares storage of issue comments: lookups by id, counts, several ways to page through an
 * issue's comments, reads of content alone, and add, update and remove. Like the other
 * repositories, each call is asynchronous under an IOContext.
 */
package backlog.domain.model.issue

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId
import backlog.support.{IOContext, Pagination}

import scala.concurrent.Future

trait CommentRepository {
  def commentOfId(commentId: CommentId)(implicit io: IOContext): Future[Comment]
  def commentOfId(issueId: IssueId, commentId: CommentId)(implicit io: IOContext): Future[Comment]
  def optLatestUpdatedComment(issueId: IssueId)(implicit io: IOContext): Future[Option[Comment]]
  def optMarkedComment(issueId: IssueId, lastCheckedTime: ZonedDateTime)(implicit io: IOContext): Future[Option[Comment]]
  def countAllCommentsOfIssue(issueId: IssueId)(implicit io: IOContext): Future[Int]
  /**
   * Page-based listing with a Pagination; the overload below pages by cursor instead.
   */
  def allCommentsOfIssue(issueId: IssueId, pagination: Pagination)(implicit io: IOContext): Future[List[Comment]]
  /**
   * Cursor paging: fromId names the comment to start from, includeOrigin whether that comment is
   * itself returned, limit bounds the count, and newer picks the direction.
   * allNewerCommentsOfIssue and allOlderCommentsOfIssue take the same cursor with the direction
   * fixed.
   */
  def allCommentsOfIssue(issueId: IssueId, fromId: Option[CommentId], includeOrigin: Boolean, limit: Int, min: Option[Int], newer: Boolean)(implicit io: IOContext): Future[List[Comment]]
  def allLatestCommentOfIssue(issueId: IssueId, recentReadTime: Option[ZonedDateTime], limit: Int, min: Option[Int])(implicit io: IOContext): Future[List[Comment]]
  def allNewerCommentsOfIssue(issueId: IssueId, fromId: Option[CommentId], includeOrigin: Boolean, limit: Int, min: Option[Int])(implicit io: IOContext): Future[List[Comment]]
  def allOlderCommentsOfIssue(issueId: IssueId, fromId: Option[CommentId], includeOrigin: Boolean, limit: Int)(implicit io: IOContext): Future[List[Comment]]
  def allCommentContentOfIssue(issueId: IssueId)(implicit io: IOContext): Future[List[String]]
  def commentContentOfId(commentId: CommentId)(implicit io: IOContext): Future[Option[String]]
  /**
   * Returns a Long, so the summed size of many comments cannot overflow an Int.
   */
  def sizeOfAllContentByIssue(issueId: IssueId)(implicit io: IOContext): Future[Long]
  def allCommentIdsOfIssue(issueId: IssueId)(implicit io: IOContext): Future[List[CommentId]]
  def recentlyUpdatedComments(projectId: ProjectId, count: Int)(implicit io: IOContext): Future[List[Comment]]
  def add(comment: Comment)(implicit io: IOContext): Future[Comment]
  def update(comment: Comment)(implicit io: IOContext): Future[Comment]
  /**
   * Takes the whole Comment, not just its id.
   */
  def remove(comment: Comment)(implicit io: IOContext): Future[Unit]
}
