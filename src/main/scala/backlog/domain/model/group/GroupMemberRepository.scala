/*
 * Declares storage of group memberships, read by user or by group. Additions take a whole list,
 * and removal goes either by user or by GroupMemberId, the pair that GroupMember.id builds.
 */
package backlog.domain.model.group

import scala.concurrent.Future

import backlog.domain.model.space.UserId
import backlog.support.IOContext

trait GroupMemberRepository {
  def allGroupMembersOfUser(id: UserId)(implicit io: IOContext): Future[List[GroupMember]]
  def allGroupMembersOfGroup(id: GroupId)(implicit io: IOContext): Future[List[GroupMember]]
  def add(groupMembers: List[GroupMember])(implicit io: IOContext): Future[List[GroupMember]]
  def removeOfUserId(userId: UserId)(implicit io: IOContext): Future[Unit]
  def remove(memberIds: List[GroupMemberId])(implicit io: IOContext): Future[Unit]
}
