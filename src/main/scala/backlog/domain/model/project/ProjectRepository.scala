/*
 * Declares the asynchronous store of projects. A single project is read by id, by key within a
 * space, or by an id-or-key string. Listings cover a whole space, or the projects related to a
 * user, a group or several groups, filtered by an archived FlagQuery. Recently viewed projects are
 * paged by OffsetPagination. Writes add, update, remove and reorder projects, and counting,
 * key-existence and maxDisabled queries work per space.
 */
package backlog.domain.model.project

import scala.concurrent.Future

import backlog.domain.model.group.GroupId
import backlog.domain.model.space.{SpaceId, UserId}
import backlog.support.{FlagQuery, IOContext, OffsetPagination}

trait ProjectRepository {
  def projectOfIdOrKey(spaceId: SpaceId, projectIdOrKey: String)(implicit io: IOContext): Future[Project]
  def projectOfId(id: ProjectId)(implicit io: IOContext): Future[Project]
  def projectOfIds(ids: List[ProjectId])(implicit io: IOContext): Future[List[Project]]
  def projectOfId(spaceId: SpaceId, id: ProjectId)(implicit io: IOContext): Future[Project]
  def projectOfKey(spaceId: SpaceId, key: String)(implicit io: IOContext): Future[Project]
  def allProjectsOfSpaceId(spaceId: SpaceId, archived: FlagQuery)(implicit io: IOContext): Future[List[Project]]
  /**
   * allRelatedProjects is overloaded on a UserId, a GroupId or a List of GroupId, and each
   * overload takes the same archived FlagQuery filter.
   */
  def allRelatedProjects(userId: UserId, archived: FlagQuery)(implicit io: IOContext): Future[List[Project]]
  def allRelatedProjectsOfIds(userId: UserId, projectIds: List[ProjectId])(implicit io: IOContext): Future[List[Project]]
  def allRelatedProjects(groupId: GroupId, archived: FlagQuery)(implicit io: IOContext): Future[List[Project]]
  def allRelatedProjects(groupIds: List[GroupId], archived: FlagQuery)(implicit io: IOContext): Future[List[Project]]
  def allRelatedProjectsOrderArchived(userId: UserId)(implicit io: IOContext): Future[List[Project]]
  def allRelatedProjectsOrderRecent(userId: UserId)(implicit io: IOContext): Future[List[Project]]
  /**
   * Returns full Project records, whereas the method of the same name in
   * UserRecentProjectRepository returns UserRecentProject rows.
   */
  def recentlyViewedProjects(userId: UserId, pagination: OffsetPagination)(implicit io: IOContext): Future[List[Project]]
  def countProjectOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[Int]
  def existOfKey(spaceId: SpaceId, key: String)(implicit io: IOContext): Future[Boolean]
  def add(project: Project)(implicit io: IOContext): Future[Project]
  def update(project: Project)(implicit io: IOContext): Future[Project]
  def remove(projectId: ProjectId)(implicit io: IOContext): Future[Unit]
  def maxDisabled(spaceId: SpaceId, projectKey: String)(implicit io: IOContext): Future[Int]
  def updateProjectDisplayOrder(spaceId: SpaceId, projectIds: List[ProjectId])(implicit io: IOContext): Future[Unit]
}
