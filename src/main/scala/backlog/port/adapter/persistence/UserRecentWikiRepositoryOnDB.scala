/*
 * Stores, lists and removes a user's recently viewed wiki pages through UserRecentPageDao. Each
 * method runs its DAO call inside a Future on the contexts.dbOperations executor. Domain ids are
 * unwrapped to raw values before each call, and returned records are turned back into
 * UserRecentWiki.
 */
package backlog
package port.adapter.persistence

import javax.inject.Inject
import scala.concurrent.Future
import domain.model.project.ProjectId
import domain.model.space.UserId
import domain.model.wiki.{ UserRecentWiki, UserRecentWikiRepository, WikiId }
import port.adapter.persistence.mysql.UserRecentPageDao
import port.adapter.persistence.record.UserRecentPageRecord
import support.{ Contexts, IOContext, OffsetPagination }

class UserRecentWikiRepositoryOnDB @Inject() (contexts: Contexts) extends UserRecentWikiRepository {

  /**
   * The DAO does the paging; each row is then mapped to the domain type, so no rows yield an empty
   * list.
   */
  override def recentlyViewedWikis(userId: UserId, pagination: OffsetPagination)(implicit io: IOContext): Future[List[UserRecentWiki]] = Future {
    UserRecentPageDao.findByUserId(userId.value, pagination).map(UserRecentPageRecord.toUserRecentWiki)
  }(contexts.dbOperations)

  override def add(userRecentWiki: UserRecentWiki)(implicit io: IOContext): Future[UserRecentWiki] = Future {
    // The result is rebuilt from the record that create returns, not copied from the argument.
    UserRecentPageRecord.toUserRecentWiki(
      UserRecentPageDao.create(
        userId = userRecentWiki.userId.value,
        projectId = userRecentWiki.projectId.value,
        pageId = userRecentWiki.wikiId.value,
        createdUserId = userRecentWiki.createdUserId.map(_.value),
        created = userRecentWiki.created,
        updatedUserId = userRecentWiki.updatedUserId.map(_.value),
        updated = userRecentWiki.updated
      )
    )
  }(contexts.dbOperations)

  /**
   * This overload removes one page entry, matched by user, project and wiki id.
   */
  override def remove(userId: UserId, projectId: ProjectId, wikiId: WikiId)(implicit io: IOContext): Future[Unit] = Future {
    UserRecentPageDao.destroy(userId.value, projectId.value, wikiId.value)
  }(contexts.dbOperations)

  /**
   * This overload has no wiki id, so it removes the user's entries for the whole project.
   */
  override def remove(userId: UserId, projectId: ProjectId)(implicit io: IOContext): Future[Unit] = Future {
    UserRecentPageDao.destroy(userId.value, projectId.value)
  }(contexts.dbOperations)

  /**
   * Ids are handled in order inside one Future, and an empty list does nothing. If one call
   * throws, the later ids are skipped and the Future fails.
   */
  override def removeNotProjectUser(projectIds: List[ProjectId])(implicit io: IOContext): Future[Unit] = Future {
    projectIds.foreach { projectId =>
      UserRecentPageDao.deleteNotProjectUser(projectId.value)
    }
  }(contexts.dbOperations)

}
