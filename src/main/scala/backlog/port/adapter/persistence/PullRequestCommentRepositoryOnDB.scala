/*
 * Stores and loads pull request comments through PullRequestCommentDao, running each DAO call
 * inside a Future on contexts.dbOperations. Reads first fetch a record, then pass it to
 * assemblePullRequestComment, which looks up the creator in UserRepository before building the
 * domain comment. Lists go through assemblePullRequestComments. Writes either insert and copy the
 * generated id back, or save the whole record and return the comment unchanged.
 */
package backlog
package port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.pullrequest._
import backlog.domain.model.space.{ UserId, UserRepository }
import backlog.port.adapter.persistence.json.PullRequestChangelogJson
import backlog.port.adapter.persistence.mysql.PullRequestCommentDao
import backlog.port.adapter.persistence.record.PullRequestCommentRecord
import backlog.support.{ Contexts, IOContext, Pagination }

import scala.concurrent.Future

class PullRequestCommentRepositoryOnDB @Inject()(contexts: Contexts, userRepository: UserRepository)
    extends PullRequestCommentRepository {

  override def commentOfId(id: PullRequestCommentId)(implicit io: IOContext): Future[PullRequestComment] =
    Future {
      // A missing row fails the returned Future with NoSuchElementException instead of yielding an
      // Option.
      PullRequestCommentDao.find(id.value)(io) getOrElse { throw new NoSuchElementException(s"No such PullRequest Comment. (id:$id)") }
    }(contexts.dbOperations).flatMap { assemblePullRequestComment(_) }(contexts.dbOperations)

  override def commentOfId(pullRequestId: PullRequestId, id: PullRequestCommentId)(
      implicit io: IOContext): Future[PullRequestComment] =
    Future {
      // Matching on both ids means a comment from another pull request fails like a missing one.
      PullRequestCommentDao.find(pullRequestId.value, id.value) getOrElse { throw new NoSuchElementException(s"No such PullRequest Comment. (id:$id)") }
    }(contexts.dbOperations).flatMap { assemblePullRequestComment(_) }(contexts.dbOperations)

  override def allCommentsOfPullRequest(pullRequestId: PullRequestId, pagination: Pagination)(
      implicit io: IOContext): Future[List[PullRequestComment]] =
    Future {
      PullRequestCommentDao.findByPullRequestId(pullRequestId.value, pagination)
    }(contexts.dbOperations).flatMap { assemblePullRequestComments(_) }(contexts.dbOperations)

  override def countAllCommentsOfPullRequest(pullRequestId: PullRequestId)(implicit io: IOContext): Future[Int] =
    Future {
      PullRequestCommentDao.countByPullRequestId(pullRequestId.value)
    }(contexts.dbOperations)

  override def add(comment: PullRequestComment)(implicit io: IOContext): Future[PullRequestComment] =
    Future {
      val id = PullRequestCommentDao
        .create(
          comment.pullRequestId.value,
          comment.oldBlobId,
          comment.newBlobId,
          comment.filePath,
          comment.position,
          comment.content,
          Some(PullRequestChangelogJson.write(comment.changelog).toString()),
          comment.createdUserId.map(_.value),
          comment.created,
          comment.updatedUserId.map(_.value),
          comment.updated
        )
        .id
      // Only the id changes: the one the insert returned replaces whatever the comment carried.
      comment.copy(id = PullRequestCommentId(id))
    }(contexts.dbOperations)

  override def update(comment: PullRequestComment)(implicit io: IOContext): Future[PullRequestComment] =
    Future {
      PullRequestCommentDao.save(PullRequestCommentRecord.toRecord(comment))
      comment
    }(contexts.dbOperations)

  /**
   * Without a creator id the user lookup is skipped and None is used; optUserOfId may also yield
   * None.
   */
  private def assemblePullRequestComment(record: PullRequestCommentRecord)(
      implicit io: IOContext): Future[PullRequestComment] =
    (record.createdUserId map { id =>
      userRepository.optUserOfId(UserId(id))
    } getOrElse Future.successful(None)).map { createdUser =>
      PullRequestCommentRecord.toPullRequestComment(record, createdUser)
    }(contexts.dbOperations)

  private def assemblePullRequestComments(records: List[PullRequestCommentRecord])(
      implicit io: IOContext): Future[List[PullRequestComment]] =
    // Runs one user lookup per record concurrently and keeps the records' order; any failed lookup
    // fails the whole list.
    Future.sequence {
      records map { assemblePullRequestComment(_) }
    }(implicitly, contexts.dbOperations)

}
