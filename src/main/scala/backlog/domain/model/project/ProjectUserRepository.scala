/*
 * Declares the asynchronous store of user memberships of projects, including the administrator
 * flag that marks a project leader. Memberships are read by membership id, listed per project with
 * a count or per user, added, updated singly or as a list, and removed. Membership and leader
 * checks return Future[Boolean].
 */
package backlog.domain.model.project

import scala.concurrent.Future

import backlog.domain.model.space.{User, UserId}
import backlog.support.IOContext

trait ProjectUserRepository {
  def projectMemberOfId(projectMemberId: ProjectUserId)(implicit io: IOContext): Future[ProjectUser]
  def allProjectUsersOfProjectOrderByActive(projectId: ProjectId, count: Int)(implicit io: IOContext): Future[List[ProjectUser]]
  def projectMembersByUserId(userId: UserId)(implicit io: IOContext): Future[List[ProjectUser]]
  def add(projectMember: ProjectUser)(implicit io: IOContext): Future[ProjectUser]
  def update(projectMember: ProjectUser)(implicit io: IOContext): Future[ProjectUser]
  /**
   * Overload of update that takes a whole list of memberships and returns a List.
   */
  def update(projectMembers: List[ProjectUser])(implicit io: IOContext): Future[List[ProjectUser]]
  /**
   * Each removal completes with an id of the same type as its argument, rather than with Unit.
   */
  def remove(projectMemberId: ProjectUserId)(implicit io: IOContext): Future[ProjectUserId]
  def removeByUserId(userId: UserId)(implicit io: IOContext): Future[UserId]
  def removeByProjectId(projectId: ProjectId)(implicit io: IOContext): Future[ProjectId]
  def isMemberOfProject(projectId: ProjectId, userId: UserId)(implicit io: IOContext): Future[Boolean]
  def isMemberOfSameProject(userId1: UserId, userId2: UserId)(implicit io: IOContext): Future[Boolean]
  def hasProjectLeaderRole(user: User)(implicit io: IOContext): Future[Boolean]
  def isProjectLeader(projectId: ProjectId, user: User)(implicit io: IOContext): Future[Boolean]
}
