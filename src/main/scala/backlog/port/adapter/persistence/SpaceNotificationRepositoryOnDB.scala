/*
 * Reads and writes space notifications as space information rows through SpaceInformationDao,
 * converting between rows and domain objects with SpaceInformationRecord. Each method runs its DAO
 * call inside a Future, so DAO errors arrive as a failed Future rather than being thrown to the
 * caller. Lookups and writes are keyed by the raw value of the SpaceId.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.space.{SpaceNotification, SpaceNotificationRepository, SpaceId}
import backlog.port.adapter.persistence.mysql.SpaceInformationDao
import backlog.port.adapter.persistence.record.SpaceInformationRecord
import backlog.support.Contexts
import backlog.support.IOContext
import scala.concurrent.Future

class SpaceNotificationRepositoryOnDB @Inject()(contexts: Contexts) extends SpaceNotificationRepository {

  import contexts.{dbOperations => dbOpsContext}

  override def spaceNotificationOfSpaceId(spaceId: SpaceId)(implicit io: IOContext): Future[SpaceNotification] = Future {
    // A missing row fails the Future with NoSuchElementException naming the spaceId; use
    // optSpaceNotificationOfSpaceId when absence is expected.
    SpaceInformationDao.find(spaceId.value).map(SpaceInformationRecord.toSpaceNotification).getOrElse {
      throw new NoSuchElementException(s"No such SpaceInformation. (spaceId:$spaceId)")
    }
  }

  /**
   * Same lookup as above, but a missing row yields None instead of a failure.
   */
  override def optSpaceNotificationOfSpaceId(spaceId: SpaceId)(implicit io: IOContext): Future[Option[SpaceNotification]] = Future {
    SpaceInformationDao.find(spaceId.value).map(SpaceInformationRecord.toSpaceNotification)
  }

  /**
   * The DAO create result is converted back, so the returned notification reflects the stored row;
   * empty user ids pass through as None.
   */
  override def add(spaceNotification: SpaceNotification)(implicit io: IOContext): Future[SpaceNotification] = Future {
    SpaceInformationRecord.toSpaceNotification(
      SpaceInformationDao.create(spaceNotification.spaceId.value, spaceNotification.content,
        spaceNotification.createdUserId.map(_.value), spaceNotification.created, spaceNotification.updatedUserId.map(_.value),
        spaceNotification.updated)
    )
  }

  /**
   * The whole notification is converted with toRecord and saved, and the saved record is converted
   * back.
   */
  override def update(spaceNotification: SpaceNotification)(implicit io: IOContext): Future[SpaceNotification] = Future {
    SpaceInformationRecord.toSpaceNotification(SpaceInformationDao.save(SpaceInformationRecord.toRecord(spaceNotification)))
  }

}
