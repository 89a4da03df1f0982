/*
 * Adds and removes links between a wiki page and a shared file through PageSharedFileLinkDao. Each
 * DAO call runs in a Future on contexts.dbOperations. Optional user ids are mapped to raw values,
 * so None is passed on as None.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.sharedfile.SharedFileId
import backlog.domain.model.wiki.{WikiId, WikiSharedFileLink, WikiSharedFileLinkRepository}
import backlog.port.adapter.persistence.mysql.PageSharedFileLinkDao
import backlog.support.{Contexts, IOContext}

import scala.concurrent.Future

class WikiSharedFileLinkRepositoryOnDB @Inject() (contexts: Contexts)
    extends WikiSharedFileLinkRepository {

  override def add(entity: WikiSharedFileLink)(
    implicit io: IOContext): Future[WikiSharedFileLink] =
    Future {
      PageSharedFileLinkDao.create(
        pageId = entity.wikiId.value,
        sharedFileId = entity.sharedFileId.value,
        createdUserId = entity.createdUserId.map(_.value),
        created = entity.created,
        updatedUserId = entity.updatedUserId.map(_.value),
        updated = entity.updated
      )
      // The input entity is returned unchanged and the value from create is discarded, so nothing
      // the DAO produces reaches the caller.
      entity
    }(contexts.dbOperations)

  override def remove(wikiId: WikiId, sharedFileId: SharedFileId)(
    implicit io: IOContext): Future[Unit] =
    // Removal is keyed by the pair of raw wiki and shared file ids.
    Future(PageSharedFileLinkDao.destroy(wikiId.value, sharedFileId.value))(contexts.dbOperations)

}
