/*
 * Stores and loads pull request attachments through a DAO, running each database call inside a
 * Future on the dbOperations execution context. Lookups fetch records and then look up the
 * optional creating user through the user repository, turning record plus user into a domain
 * attachment. Single-record lookups fail the Future with NoSuchElementException when nothing
 * matches. Writes map the domain value to DAO arguments or a record and hand back the attachment.
 */
package backlog.port.adapter.persistence

import javax.inject._
import backlog.domain.model.pullrequest._
import backlog.domain.model.space.UserId
import backlog.domain.model.space.UserRepository
import backlog.port.adapter.persistence.mysql.PullRequestAttachmentDao
import backlog.port.adapter.persistence.record.PullRequestAttachmentRecord
import backlog.support.{Contexts, IOContext}

import scala.concurrent._

class PullRequestAttachmentRepositoryOnDB @Inject() (
  contexts: Contexts,
  userRepository: UserRepository
) extends PullRequestAttachmentRepository {

  override def attachmentOfId(pullRequestId: PullRequestId, id: PullRequestAttachmentId)(
    implicit io: IOContext
  ): Future[PullRequestAttachment] = {
    // The exception for a missing record is thrown inside the Future, so the caller gets a failed
    // Future rather than a synchronous throw, and flatMap then skips assembly.
    Future {
      PullRequestAttachmentDao
        .find(pullRequestId.value, id.value)
        .getOrElse(throw new NoSuchElementException(s"No such PullRequestAttachment. (pullRequestId:${pullRequestId}, id:${id})"))
    }(contexts.dbOperations)
      .flatMap(assemblePullRequestAttachment)(contexts.dbOperations)
  }

  override def allAttachmentOfPullRequest(pullRequestId: PullRequestId)(
    implicit io: IOContext
  ): Future[List[PullRequestAttachment]] = {
    Future {
      PullRequestAttachmentDao.findByPullRequest(pullRequestId.value)
    }(contexts.dbOperations)
      .flatMap(assemblePullRequestAttachments)(contexts.dbOperations)
  }

  override def attachmentOfPullRequestIdAndName(pullRequestId: PullRequestId, name: String)(
    implicit io: IOContext
  ): Future[PullRequestAttachment] = {
    Future {
      PullRequestAttachmentDao
        .findByPullRequestIdAndName(pullRequestId.value, name)
        .getOrElse(throw new NoSuchElementException(s"No such PullRequestAttachment. (pullRequestId:${pullRequestId}, name:${name})"))
    }(contexts.dbOperations)
      .flatMap(assemblePullRequestAttachment)(contexts.dbOperations)
  }

  override def countAttachmentOfPullRequest(pullRequestId: PullRequestId)(
    implicit io: IOContext
  ): Future[Int] = {
    Future {
      PullRequestAttachmentDao.countAttachmentOfPullRequest(pullRequestId.value)
    }(contexts.dbOperations)
  }

  override def add(attachment: PullRequestAttachment)(implicit io: IOContext): Future[PullRequestAttachment] = {
    Future {
      // The creating user is stored by its id only, so the full user object must be looked up
      // again when the record is read back.
      val newId = PullRequestAttachmentDao
        .create(
          attachment.pullRequestId.value,
          attachment.name,
          attachment.size,
          attachment.path,
          attachment.createdUser.map(_.id.value),
          attachment.created,
          attachment.updatedUserId.map(_.value),
          attachment.updated
        )
        .id
      // Only the id is replaced with the one the DAO generated; every other field is returned as
      // passed in, not reread from the database.
      attachment.copy(id = PullRequestAttachmentId(newId))
    }(contexts.dbOperations)
  }

  override def update(attachment: PullRequestAttachment)(implicit io: IOContext): Future[PullRequestAttachment] = {
    Future {
      val record = PullRequestAttachmentRecord.toRecord(attachment)
      PullRequestAttachmentDao.save(record)
      // The input is returned unchanged and whatever save reports is ignored.
      attachment
    }(contexts.dbOperations)
  }

  override def remove(attachmentId: PullRequestAttachmentId)(implicit io: IOContext): Future[Unit] = {
    Future {
      PullRequestAttachmentDao.destroy(attachmentId.value)
    }(contexts.dbOperations)
  }

  private def assemblePullRequestAttachment(
    record: PullRequestAttachmentRecord
  )(implicit io: IOContext): Future[PullRequestAttachment] = {
    // A record with no creator id skips the user lookup and resolves to None at once; otherwise
    // the lookup's result, which may itself be None, is passed to the conversion.
    record.createdUserId
      .map(id => userRepository.optUserOfId(UserId(id)))
      .getOrElse(Future.successful(None))
      .map(createdUser => PullRequestAttachmentRecord.toPullRequestAttachment(record, createdUser))(contexts.dbOperations)
  }

  private def assemblePullRequestAttachments(
    records: List[PullRequestAttachmentRecord]
  )(implicit io: IOContext): Future[List[PullRequestAttachment]] = {
    // The per-record user lookups run concurrently, the result keeps the input order, and one
    // failed lookup fails the whole list; an empty input yields an empty list.
    Future.sequence(
      records.map { record =>
        assemblePullRequestAttachment(record)
      }
    )(implicitly, contexts.dbOperations)
  }

}
