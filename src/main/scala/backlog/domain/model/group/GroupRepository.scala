/*
 * Declares storage of a space's groups. Every read takes the SpaceId, so a group is found only
 * within its own space, by id, by ids, by apps group key, all at once or a page at a time.
 */
package backlog.domain.model.group

import scala.concurrent.Future

import backlog.domain.model.space.SpaceId
import backlog.support.{ IOContext, OffsetPagination }

trait GroupRepository {
  def groupOfId(spaceId: SpaceId, groupId: GroupId)(implicit io: IOContext): Future[Group]
  def groupOfIds(spaceId: SpaceId, groupIds: List[GroupId])(implicit io: IOContext): Future[List[Group]]
  def allGroups(spaceId: SpaceId)(implicit io: IOContext): Future[List[Group]]
  /**
   * The paged form of listing a space's groups, bounded by an OffsetPagination.
   */
  def allGroupsOfSpace(spaceId: SpaceId, pagination: OffsetPagination)(implicit io: IOContext): Future[List[Group]]
  def allGroupsWithoutMembers(spaceId: SpaceId)(implicit io: IOContext): Future[List[Group]]
  def add(group: Group)(implicit io: IOContext): Future[Group]
  def update(group: Group)(implicit io: IOContext): Future[Group]
  def remove(groupId: GroupId)(implicit io: IOContext): Future[Unit]
  /**
   * groupIds is a List, so its order is what this call is given to apply to the groups'
   * displayOrder.
   */
  def updateGroupDisplayOrder(spaceId: SpaceId, groupIds: List[GroupId])(implicit io: IOContext): Future[Unit]
  /**
   * None when no group of the space carries that nulabAppsGroupKey.
   */
  def groupOfNulabAppsGroupKeyOpt(spaceId: SpaceId, nulabAppsGroupKey: String)(implicit io: IOContext): Future[Option[Group]]
}
