/*
 * Declares the asynchronous store of the projects a user viewed recently. The list is read paged
 * or whole, entries are added or removed for one user and project, and removeNotProjectUser takes
 * a list of project ids.
 */
package backlog.domain.model.project

import scala.concurrent.Future

import backlog.domain.model.space.UserId
import backlog.support.{IOContext, OffsetPagination}

trait UserRecentProjectRepository {
  /**
   * Paged by OffsetPagination; the next overload returns the whole list.
   */
  def recentlyViewedProjects(userId: UserId, pagination: OffsetPagination)(implicit io: IOContext): Future[List[UserRecentProject]]
  def recentlyViewedProjects(userId: UserId)(implicit io: IOContext): Future[List[UserRecentProject]]
  def add(userRecentProject: UserRecentProject)(implicit io: IOContext): Future[UserRecentProject]
  def remove(userId: UserId, projectId: ProjectId)(implicit io: IOContext): Future[Unit]
  def removeNotProjectUser(projectIds: List[ProjectId])(implicit io: IOContext): Future[Unit]
}
