/*
 * Maps nulab apps spaces to and from database rows through NulabAppsSpaceDao, with
 * NulabAppsSpaceRecord converting between record and domain forms in both directions. Each lookup,
 * update and insert runs inside a Future on the dbOperations execution context from the injected
 * Contexts.
 */
package backlog.port.adapter.persistence

import backlog.domain.model.nulabapps.{NulabAppsSpace, NulabAppsSpaceRepository}
import backlog.domain.model.space.SpaceId
import backlog.port.adapter.persistence.mysql.NulabAppsSpaceDao
import backlog.port.adapter.persistence.record.NulabAppsSpaceRecord
import backlog.support.{Contexts, IOContext}

import javax.inject.Inject
import scala.concurrent.Future

/**
 * The implementation of [[NulabAppsSpaceRepository]] based on using RDB.
 */
class NulabAppsSpaceRepositoryOnDB @Inject() (contexts: Contexts) extends NulabAppsSpaceRepository {

  /**
   * The returned Future fails with NoSuchElementException when no row matches the space id, so
   * callers never get an empty result.
   */
  override def nulabAppsSpaceOfSpaceId(spaceId: SpaceId)(implicit io: IOContext): Future[NulabAppsSpace] = Future {
    NulabAppsSpaceDao.findBySpaceId(spaceId.value).map(NulabAppsSpaceRecord.toNulabAppsSpace).getOrElse {
      throw new NoSuchElementException(s"No such nulab apps space. (spaceId:${spaceId})")
    }
  }(contexts.dbOperations)

  /**
   * Returns the given object itself after saving, not a row read back from the database.
   */
  override def update(nulabAppsSpace: NulabAppsSpace)(implicit io: IOContext): Future[NulabAppsSpace] = Future {
    NulabAppsSpaceDao.save(NulabAppsSpaceRecord.toRecord(nulabAppsSpace))
    nulabAppsSpace
  }(contexts.dbOperations)

  override def add(nulabAppsSpace: NulabAppsSpace)(implicit io: IOContext): Future[NulabAppsSpace] = Future {
    import nulabAppsSpace._
    // Unlike update, the result is rebuilt from the record that create returns, so the caller gets
    // exactly what the insert produced.
    NulabAppsSpaceRecord.toNulabAppsSpace(NulabAppsSpaceDao.create(
      backlogSpaceId = backlogSpaceId.value,
      spaceKey = spaceKey,
      name = name,
      createdUserId = createdUserId.map(_.value),
      created = created,
      updatedUserId = updatedUserId.map(_.value),
      updated = updated
    ))
  }(contexts.dbOperations)
}
