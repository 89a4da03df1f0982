/*
 * Implements the attachment repository by running each blocking AttachmentDao call inside a Future
 * on the dbOperations execution context. Lookups that must find a row throw NoSuchElementException
 * inside that Future, so callers get a failed Future rather than a thrown exception. Attachment
 * reads then pass each record through assembleAttachment, which fetches the creating user from the
 * injected UserRepository before building the domain object. Content, counts, size totals, add,
 * remove and id checks return DAO results without that step.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject
import backlog.domain.model.issue.{Attachment, AttachmentId, AttachmentRepository, IssueId}
import backlog.domain.model.space.{SpaceId, UserId, UserRepository}
import backlog.port.adapter.persistence.mysql.AttachmentDao
import backlog.port.adapter.persistence.record.AttachmentRecord
import backlog.support.{Contexts, IOContext}

import scala.concurrent.Future

class AttachmentRepositoryOnDB @Inject()(contexts: Contexts, userRepository: UserRepository) extends AttachmentRepository {

  /**
   * The user lookup runs only after the row is found; a missing row fails the Future and no user
   * query is made.
   */
  override def attachmentOfId(attachmentId: AttachmentId)(implicit io: IOContext): Future[Attachment] =
    Future {
      AttachmentDao
        .findById(attachmentId.value)
        .getOrElse(throw new NoSuchElementException(s"No such Attachment. (attachmentId:$attachmentId)"))
    }(contexts.dbOperations).flatMap { record =>
      assembleAttachment(record)
    }(contexts.dbOperations)

  /**
   * Both ids go to the DAO, and an empty result fails with both ids in the message.
   */
  override def attachmentOfId(issueId: IssueId, attachmentId: AttachmentId)(implicit io: IOContext): Future[Attachment] =
    Future {
      AttachmentDao
        .findById(issueId.value, attachmentId.value)
        .getOrElse(throw new NoSuchElementException(s"No such Attachment. (issueId:$issueId, attachmentId:$attachmentId)"))
    }(contexts.dbOperations).flatMap { record =>
      assembleAttachment(record)
    }(contexts.dbOperations)

  /**
   * An issue with no rows yields an empty list, since sequencing no Futures completes at once.
   */
  override def allAttachmentOfIssue(issueId: IssueId)(implicit io: IOContext): Future[List[Attachment]] =
    Future {
      AttachmentDao.findByIssueId(issueId.value)
    }(contexts.dbOperations).flatMap { records =>
      assembleAttachments(records)
    }(contexts.dbOperations)

  override def attachmentOfIssueIdAndName(issueId: IssueId, name: String)(implicit io: IOContext): Future[Attachment] =
    Future {
      AttachmentDao
        .findByIssueIdAndName(issueId.value, name)
        .getOrElse(throw new NoSuchElementException(s"No such Attachment. (issueId:$issueId, name:$name)"))
    }(contexts.dbOperations).flatMap { record =>
      assembleAttachment(record)
    }(contexts.dbOperations)

  /**
   * Returns the stored bytes directly, with no record or user assembly.
   */
  override def contentOfId(attachmentId: AttachmentId)(implicit io: IOContext): Future[Array[Byte]] =
    Future {
      AttachmentDao
        .findContent(attachmentId.value)
        .getOrElse(throw new NoSuchElementException(s"No such Attachment content. (attachmentId:$attachmentId)"))
    }(contexts.dbOperations)

  override def countAttachmentOfIssue(issueId: IssueId)(implicit io: IOContext): Future[Int] =
    Future {
      AttachmentDao.countAttachmentOfIssue(issueId.value)
    }(contexts.dbOperations)

  override def attachmentTotalSizeOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[Long] =
    Future {
      AttachmentDao.getAttachmentTotalSizeBySpaceId(spaceId.value)
    }(contexts.dbOperations)

  /**
   * Only attachmentId is replaced with the id of the created row; every other field is returned as
   * passed in, not re-read from the database.
   */
  override def add(attachment: Attachment, content: Option[Array[Byte]])(implicit io: IOContext): Future[Attachment] =
    Future {
      val id = AttachmentDao.create(
        issueId = attachment.issueId.value,
        name = attachment.name,
        size = attachment.size,
        content = content,
        createdUserId = attachment.createdUserId.map { _.value },
        created = attachment.created,
        updatedUserId = attachment.updatedUserId.map { _.value },
        updated = attachment.updated).id
      attachment.copy(attachmentId = AttachmentId(id))
    }(contexts.dbOperations)

  override def remove(attachmentId: AttachmentId)(implicit io: IOContext): Future[Unit] =
    Future {
      AttachmentDao.destroy(attachmentId.value)
    }(contexts.dbOperations)

  override def attachmentIdsOfIds(attachmentIds: Seq[AttachmentId])(implicit io: IOContext): Future[List[AttachmentId]] =
    Future {
      // DAO ids are wrapped back into AttachmentId in the order the DAO returns them.
      AttachmentDao.findIdsByIds(attachmentIds.map { _.value }).map { AttachmentId(_) }
    }(contexts.dbOperations)

  // Resolves the creating user (if any) before building the domain attachment
  private def assembleAttachment(record: AttachmentRecord)(implicit io: IOContext): Future[Attachment] =
    // With no createdUserId, an already completed None is used, so no user query runs and
    // toAttachment gets None.
    record.createdUserId
      .map { id =>
        userRepository.optUserOfId(UserId(id))
      }
      .getOrElse {
        Future.successful(None)
      }
      .map { createdUser =>
        AttachmentRecord.toAttachment(record, createdUser)
      }(contexts.dbOperations)

  private def assembleAttachments(records: List[AttachmentRecord])(implicit io: IOContext): Future[List[Attachment]] =
    // Each record starts its own user lookup; the result keeps record order and fails if any
    // single lookup fails.
    Future.sequence {
      records map { assembleAttachment(_) }
    }(implicitly, contexts.dbOperations)
}
