/*
 * Implements the group membership repository over party-user rows: each method runs PartyUserDao
 * calls inside a Future on contexts.dbOperations and turns rows into GroupMember values with
 * PartyUserRecord.toGroupMember. Group ids map to party ids, so members can be read by user or by
 * group, added in bulk, and removed by user or by group and user pair.
 */
package backlog
package port.adapter.persistence

import javax.inject._
import scala.concurrent.Future
import support._
import domain.model.group.{GroupId, GroupMember, GroupMemberId, GroupMemberRepository}
import domain.model.space.UserId
import port.adapter.persistence.mysql._
import port.adapter.persistence.record.PartyUserRecord

class GroupMemberRepositoryOnDB @Inject()(contexts: Contexts)
    extends GroupMemberRepository {

  override def allGroupMembersOfUser(id: UserId)(implicit io: IOContext): Future[List[GroupMember]] = Future {
    PartyUserDao.findByUserId(id.value).map(PartyUserRecord.toGroupMember)
  }(contexts.dbOperations)

  override def allGroupMembersOfGroup(id: GroupId)(implicit io: IOContext): Future[List[GroupMember]] = Future {
    PartyUserDao.findByPartyId(id.value).map(PartyUserRecord.toGroupMember)
  }(contexts.dbOperations)

  /**
   * Members are inserted one at a time in a single Future, and the result keeps the input order.
   * Each GroupMember is rebuilt from the row that create returns, not from the input. An empty
   * list makes no DAO call and yields an empty list.
   */
  override def add(groupMembers: List[GroupMember])(implicit io: IOContext): Future[List[GroupMember]] = Future {
    groupMembers.map { groupMember =>
      PartyUserRecord.toGroupMember(PartyUserDao.create(
        partyId = groupMember.groupId.value,
        userId = groupMember.userId.value,
        createdUserId = groupMember.createdUserId.map(_.value),
        created = groupMember.created,
        updatedUserId = groupMember.updatedUserId.map(_.value),
        updated = groupMember.updated
      ))
    }
  }(contexts.dbOperations)

  /**
   * Drops every membership row of the user across all groups.
   */
  override def removeOfUserId(userId: UserId)(implicit io: IOContext): Future[Unit] = Future {
    PartyUserDao.destroyByUserId(userId.value)
  }(contexts.dbOperations)

  /**
   * Each GroupMemberId holds a group and user pair, so each id deletes that single membership.
   */
  override def remove(memberIds: List[GroupMemberId])(implicit io: IOContext): Future[Unit] = Future {
    memberIds.foreach { memberId =>
      PartyUserDao.destroy(
        partyId = memberId.groupId.value,
        userId = memberId.userId.value
      )
    }
  }(contexts.dbOperations)
}
