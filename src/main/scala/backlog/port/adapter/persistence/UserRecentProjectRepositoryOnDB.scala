/*
 * Stores and reads a user's recently viewed projects through UserRecentProjectDao, mapping records
 * to UserRecentProject domain objects. Every method wraps its blocking DAO call in a Future run on
 * contexts.dbOperations, so database work stays off the caller's execution context.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.project.{ ProjectId, UserRecentProject, UserRecentProjectRepository }
import backlog.domain.model.space.UserId
import backlog.port.adapter.persistence.mysql.UserRecentProjectDao
import backlog.port.adapter.persistence.record.UserRecentProjectRecord
import backlog.support.{ Contexts, IOContext, OffsetPagination }

import scala.concurrent.Future

class UserRecentProjectRepositoryOnDB @Inject() (contexts: Contexts) extends UserRecentProjectRepository {

  /**
   * Paged read: the pagination value goes straight to the DAO, which applies the offset and limit.
   */
  override def recentlyViewedProjects(userId: UserId, pagination: OffsetPagination)(implicit io: IOContext): Future[List[UserRecentProject]] = Future {
    UserRecentProjectDao.findByUserId(userId.value, pagination).map(UserRecentProjectRecord.toUserRecentProject)
  }(contexts.dbOperations)

  /**
   * Unpaged read of all of the user's entries.
   */
  override def recentlyViewedProjects(userId: UserId)(implicit io: IOContext): Future[List[UserRecentProject]] = Future {
    UserRecentProjectDao.findAllByUserId(userId.value).map(UserRecentProjectRecord.toUserRecentProject)
  }(contexts.dbOperations)

  /**
   * Returns the object built from the record that create gives back, not the argument, so the
   * caller sees the stored values.
   */
  override def add(userRecentProject: UserRecentProject)(implicit io: IOContext): Future[UserRecentProject] = Future {
    UserRecentProjectRecord.toUserRecentProject(UserRecentProjectDao.create(
      userId = userRecentProject.userId.value,
      projectId = userRecentProject.projectId.value,
      createdUserId = userRecentProject.createdUserId.map(_.value),
      created = userRecentProject.created,
      updatedUserId = userRecentProject.updatedUserId.map(_.value),
      updated = userRecentProject.updated
    ))
  }(contexts.dbOperations)

  override def remove(userId: UserId, projectId: ProjectId)(implicit io: IOContext): Future[Unit] = Future {
    UserRecentProjectDao.destroy(userId.value, projectId.value)
  }(contexts.dbOperations)

  /**
   * Deletes run one project at a time inside a single Future. An empty list completes without
   * touching the database. If a delete throws, the remaining ids are skipped and the Future fails.
   */
  override def removeNotProjectUser(projectIds: List[ProjectId])(implicit io: IOContext): Future[Unit] = Future {
    projectIds.foreach { projectId =>
      UserRecentProjectDao.deleteNotProjectUser(projectId.value)
    }
  }(contexts.dbOperations)

}
