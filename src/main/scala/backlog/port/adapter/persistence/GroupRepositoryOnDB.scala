/*
 * Stores groups as party records through PartyDao, reads their members through PartyUserDao, and
 * hands member writes to the injected GroupMemberRepository. Repository methods run their DAO work
 * inside Futures, using the dbOperations context imported from Contexts. Adding a group inserts
 * the party row first and then adds its members under the new id. Updating a group loads the
 * stored copy, saves the record, and then applies the member differences.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.group.{Group, GroupId, GroupMemberRepository, GroupRepository}
import backlog.domain.model.space.SpaceId
import backlog.domain.model.time.Now
import backlog.port.adapter.persistence.mysql.{PartyDao, PartyUserDao}
import backlog.port.adapter.persistence.record.{PartyRecord, PartyUserRecord}
import backlog.support.{IOContext, Contexts, OffsetPagination}

import scala.concurrent.Future

class GroupRepositoryOnDB @Inject() (contexts: Contexts, groupMemberRepository: GroupMemberRepository) extends GroupRepository {
  import contexts.dbOperations

  override def groupOfId(spaceId: SpaceId, groupId: GroupId)(implicit io: IOContext): Future[Group] = Future {
    PartyDao
      .find(spaceId.value, groupId.value)
      .map(assembleGroup(_))
      .getOrElse(throw new NoSuchElementException(s"No such Group. (spaceId:${spaceId}, groupId:${groupId})"))
  }

  /**
   * Runs one query per id and keeps the input order; a single missing id fails the whole Future.
   */
  override def groupOfIds(spaceId: SpaceId, groupIds: List[GroupId])(implicit io: IOContext): Future[List[Group]] = Future {
    groupIds.map { groupId =>
      PartyDao
        .find(spaceId.value, groupId.value)
        .map(assembleGroup(_))
        .getOrElse(throw new NoSuchElementException(s"No such Group. (spaceId:${spaceId}, groupId:${groupId})"))
    }
  }

  override def allGroups(spaceId: SpaceId)(implicit io: IOContext): Future[List[Group]] = Future {
    PartyDao.findBySpaceId(spaceId.value).map(assembleGroup(_))
  }

  override def allGroupsOfSpace(spaceId: SpaceId, pagination: OffsetPagination)(implicit io: IOContext): Future[List[Group]] = Future {
    PartyDao.findBySpaceId(spaceId.value, pagination).map(assembleGroup(_))
  }

  /**
   * Skips the member query for each record, so every group comes back with an empty member list.
   */
  override def allGroupsWithoutMembers(spaceId: SpaceId)(implicit io: IOContext): Future[List[Group]] = Future {
    PartyDao.findBySpaceId(spaceId.value).map(PartyRecord.toGroup(_, Nil))
  }

  override def add(group: Group)(implicit io: IOContext): Future[Group] = Future {
    GroupId(
      PartyDao
        .create(
          spaceId = group.spaceId.value,
          nulabAppsGroupKey = group.nulabAppsGroupKey,
          name = Some(group.name),
          displayOrder = group.displayOrder,
          createdUserId = group.createdUserId.map(_.value),
          created = group.created,
          updatedUserId = group.updatedUserId.map(_.value),
          updated = group.updated
        )
        .id
    )
  }.flatMap { groupId =>
    // Members get the generated id before they are stored, and the result holds the members as the
    // member repository returned them.
    groupMemberRepository
      .add(group.members.map(_.copy(groupId = groupId)))
      .map(added => group.copy(id = groupId, members = added))
  }

  override def update(group: Group)(implicit io: IOContext): Future[Group] =
    groupOfId(group.spaceId, group.id).flatMap { existing =>
      // diff compares by equality, so a member with any changed field shows up in both lists: for
      // existing [a, b] and new [b, c], c is added and a is removed.
      val addingMembers   = group.members.diff(existing.members)
      val removingMembers = existing.members.diff(group.members)

      // This save happens before the member changes, so the record stays saved even if adding or
      // removing members later fails.
      PartyDao.save(PartyRecord.toRecord(group))

      for {
        _ <- groupMemberRepository.add(addingMembers)
        _ <- groupMemberRepository.remove(removingMembers.map(_.id))
      } yield group
    }

  override def remove(groupId: GroupId)(implicit io: IOContext): Future[Unit] = Future {
    PartyDao.destroy(groupId.value)
  }

  override def updateGroupDisplayOrder(spaceId: SpaceId, groupIds: List[GroupId])(implicit io: IOContext): Future[Unit] = Future {
    if (groupIds.nonEmpty) {
      val groups   = PartyDao.findByIds(spaceId.value, groupIds.map(_.value))
      val groupMap = groups.map(g => g.id -> g).toMap

      // Each id's position becomes its displayOrder, so [g7, g3] gives g7 order 0 and g3 order 1;
      // an unknown id throws after earlier ones are already saved.
      groupIds.zipWithIndex.foreach {
        case (gid, order) =>
          val gr = groupMap.getOrElse(
            gid.value,
            throw new NoSuchElementException(s"No such group. (spaceId:${spaceId}, groupId:${gid})")
          )
          PartyDao.save(gr.copy(displayOrder = Some(order), updated = Now.zonedDateTime))
      }
    }
  }

  /**
   * Runs one member query for each group.
   */
  private def assembleGroup(record: PartyRecord)(implicit io: IOContext): Group = {
    val members = PartyUserDao.findByPartyId(record.id).map(PartyUserRecord.toGroupMember(_))
    PartyRecord.toGroup(record, members)
  }

  /**
   * Gives None instead of failing when no group in the space has the key.
   */
  override def groupOfNulabAppsGroupKeyOpt(spaceId: SpaceId, nulabAppsGroupKey: String)
                                          (implicit io: IOContext): Future[Option[Group]] = Future {
    PartyDao.findBySpaceIdAndGroupKey(spaceId.value, nulabAppsGroupKey).map(assembleGroup(_))
  }
}
