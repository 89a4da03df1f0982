/*
 * Stores and loads temporary attachments through TemporaryAttachmentDao, converting between domain
 * objects and records with TemporaryAttachmentRecord. Each method wraps one blocking DAO call in a
 * Future on contexts.dbOperations rather than on the caller's execution context. Errors thrown by
 * the DAO therefore come back as failed futures, not as exceptions at the call site.
 */
package backlog.port.adapter.persistence

import java.time._

import javax.inject._

import scala.concurrent._

import backlog.support._
import backlog.domain.model.space.UserId
import backlog.domain.model.temp._
import backlog.port.adapter.persistence.mysql.TemporaryAttachmentDao
import backlog.port.adapter.persistence.record.TemporaryAttachmentRecord

class TemporaryAttachmentRepositoryOnDB @Inject() (contexts: Contexts) extends TemporaryAttachmentRepository {
  import TemporaryAttachmentDao._
  import TemporaryAttachmentRecord._

  /**
   * A missing id, or an attachment owned by another user, fails the future with
   * NoSuchElementException.
   */
  def attachmentOfIdAndUserId(id: TemporaryAttachmentId, userId: UserId)(implicit io: IOContext): Future[TemporaryAttachment] = Future {
    findByIdAndUserId(id.value, userId.value).map(record => toTemporaryAttachment(record)).getOrElse {
      throw new NoSuchElementException(s"No such TemporaryAttachment. (id:${id}, userId:${userId})")
    }
  }(contexts.dbOperations)

  /**
   * Ids with no match for the user are dropped, so the list can be shorter than the input or
   * empty.
   */
  def attachmentOfIdsAndUserId(id: Seq[TemporaryAttachmentId], userId: UserId)(implicit io: IOContext): Future[List[TemporaryAttachment]] = Future {
    findByIdsAndUserId(id.map(_.value), userId.value).map(record => toTemporaryAttachment(record))
  }(contexts.dbOperations)

  def attachmentIdsOfCreated(created: ZonedDateTime)(implicit io: IOContext): Future[List[TemporaryAttachmentId]] =
    Future {
      findIdsByCreated(created).map(TemporaryAttachmentId(_))
    }(contexts.dbOperations)

  def countOfCreatedUserId(userId: UserId)(implicit io: IOContext): Future[Int] = Future {
    countByCreatedUserId(userId.value)
  }(contexts.dbOperations)

  /**
   * The entity's own id is not passed; the result is built from what create returns.
   */
  def store(entity: TemporaryAttachment)(implicit io: IOContext): Future[TemporaryAttachment] =
    Future {
      toTemporaryAttachment(create(
        name = entity.name,
        size = entity.size,
        content = entity.content,
        createdUserId = entity.createdUserId.map(_.value),
        created = entity.created,
        updatedUserId = entity.updatedUserId.map(_.value),
        updated = entity.updated))
    }(contexts.dbOperations)

  /**
   * Returns the given entity unchanged, without reading the saved row back.
   */
  def update(entity: TemporaryAttachment)(implicit io: IOContext): Future[TemporaryAttachment] = Future {
    save(toRecord(entity))
    entity
  }(contexts.dbOperations)

  def remove(id: TemporaryAttachmentId)(implicit io: IOContext): Future[Unit] = Future {
    destroy(id.value)
  }(contexts.dbOperations)
}
