/*
 * Implements the space repository on the database. Each method wraps one SpaceDao call in a Future
 * that runs on the execution context imported from contexts.dbOperations, converting between
 * SpaceRecord rows and Space domain objects. Lookups by id or by key fail the returned future when
 * no row matches, while the write methods hand back a Space.
 */
package backlog
package port.adapter.persistence

import javax.inject.Inject
import backlog.port.adapter.persistence.record.SpaceRecord
import backlog.port.adapter.persistence.mysql.SpaceDao
import backlog.support.Contexts
import backlog.support.IOContext
import scala.concurrent.Future
import domain.model.space._

class SpaceRepositoryOnDB @Inject() (contexts: Contexts) extends SpaceRepository {
  import contexts.dbOperations

  override def spaceOfId(spaceId: SpaceId)(implicit io: IOContext): Future[Space] = {
    Future {
      SpaceDao.find(spaceId.value).map {
        SpaceRecord.toSpace
      }.getOrElse {
        // A missing row becomes a failed Future carrying NoSuchElementException rather than an
        // empty result, so callers must recover from the failure instead of checking for an
        // Option.
        throw new NoSuchElementException(s"No such space. (spaceId: ${spaceId})")
      }
    }
  }

  override def spaceOfKey(spaceKey: String)(implicit io: IOContext): Future[Space] = {
    Future {
      SpaceDao.findByKey(spaceKey).map {
        SpaceRecord.toSpace
      }.getOrElse {
        throw new NoSuchElementException(s"No such space. (spaceKey: ${spaceKey})")
      }
    }
  }

  override def update(space: Space)(implicit io: IOContext): Future[Space] = {
    Future {
      val record = SpaceRecord.toRecord(space)
      SpaceDao.save(record)
      // Returns the caller's space exactly as given, not a value reloaded after the save.
      space
    }
  }

  override def remove(space: Space)(implicit io: IOContext): Future[Space] = {
    Future {
      SpaceDao.destroy(space.id.value)
      space
    }
  }

  override def add(space: Space)(implicit io: IOContext): Future[Space] = {
    Future {
      // The result is built from the record that SpaceDao.create returns, so it can differ from
      // the input, for example in its id. Optional ids are unwrapped to raw values, and img is
      // always passed as Some.
      SpaceRecord.toSpace(SpaceDao.create(
        spaceKey = space.spaceKey,
        name = space.name,
        ownerId = space.ownerId.map { _.value },
        img = Some(space.img),
        baseUrl = space.baseUrl,
        lang = space.lang.value,
        timezone = space.timezone,
        serviceTypeId = space.serviceTypeId,
        reportSendTime = space.reportSendTime,
        textFormattingRule = space.textFormattingRule.map { _.key },
        createdUserId = space.createdUserId.map { _.value },
        created = space.created,
        updatedUserId = space.updatedUserId.map { _.value },
        updated = space.updated))
    }
  }
}
