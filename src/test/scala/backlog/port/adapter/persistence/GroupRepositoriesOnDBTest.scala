/*
 * Exercises GroupRepositoryOnDB against the database, along with GroupMemberRepositoryOnDB and
 * PartyUserRepositoryOnDB. The group helper adds groups built with GroupId(0) and members of
 * GroupId(0), so the value the repository returns carries the assigned ids, and reads are compared
 * with that value. One test follows a group from add, through member changes, to removal. The
 * other checks ordering by display order, paging, lookup of several ids, and rewriting of the
 * display order.
 */
package backlog.port.adapter.persistence

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

import backlog.TestServers
import backlog.TestServers.{ await, io, unique, missing }
import backlog.domain.model.group.{ Group, GroupId, GroupMember, GroupMemberRepository }
import backlog.domain.model.space.{ SpaceId, UserId }
import backlog.support.{ OffsetPagination, Order }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Groups of users of a space and their members. */
class GroupRepositoriesOnDBTest {

  /**
   * Truncated to whole seconds, so that timestamps read back from the database can equal the ones
   * written.
   */
  private val now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS)
  private lazy val repo = TestServers.instance[GroupRepositoryOnDB]
  /**
   * Members start with GroupId(0); the first test checks that add gives them the new group's id.
   */
  private def member(u: UserId) = GroupMember(GroupId(0), u, None, Some(now), None, now)
  private def group(space: SpaceId, name: String, order: Option[Int], members: UserId*) =
    await(repo.add(Group(GroupId(0), space, Some(s"key-$name"), name, order, members.map(member).toList, None, Some(now), None, now)))

  @Test def groupIsAddedWithMembersUpdatedAndRemoved(): Unit = {
    val space = SpaceId(unique())
    val Seq(u1, u2, u3) = Seq(unique(), unique(), unique()).map(UserId)
    val added = group(space, "dev", Some(1), u1, u2)
    assertEquals(List(added.id, added.id), added.members.map(_.groupId))
    // Members are compared apart, as a set, because their read order is not asserted.
    assertEquals(added.copy(members = Nil), await(repo.groupOfId(space, added.id)).copy(members = Nil))
    assertEquals(added.members.toSet, await(repo.groupOfId(space, added.id)).members.toSet)
    // The same group id under the next space id is not found, because lookups are bound to the
    // space.
    assertTrue(missing(repo.groupOfId(SpaceId(space.value + 1), added.id)))
    assertEquals(Some(added.id), await(repo.groupOfNulabAppsGroupKeyOpt(space, "key-dev")).map(_.id))

    // Keeps u2, drops u1 and adds u3 with the group's id already set, so update must add one row
    // and delete another.
    val changed = added.copy(name = "devs", members = added.members.filter(_.userId == u2) :+ member(u3).copy(groupId = added.id))
    await(repo.update(changed))
    val found = await(repo.groupOfId(space, added.id))
    assertEquals(("devs", Set(u2, u3)), (found.name, found.members.map(_.userId).toSet))

    val members = TestServers.instance[GroupMemberRepositoryOnDB]
    assertEquals(Set(u2, u3), await(members.allGroupMembersOfGroup(added.id)).map(_.userId).toSet)
    assertEquals(List(added.id), await(members.allGroupMembersOfUser(u3)).map(_.groupId))
    await(members.removeOfUserId(u3))
    // Removing party user u2 returns its id and also drops its membership, since the group is
    // empty once u3's membership is gone too.
    assertEquals(u2, await(TestServers.instance[PartyUserRepositoryOnDB].removeByUserId(u2)))
    assertEquals(Nil, await(members.allGroupMembersOfGroup(added.id)))

    await(repo.remove(added.id))
    assertTrue(missing(repo.groupOfId(space, added.id)))
  }

  @Test def groupsAreListedByDisplayOrderThenIdAndPaged(): Unit = {
    val space = SpaceId(unique())
    val user = UserId(unique())
    val b = group(space, "b", Some(2), user)
    val a = group(space, "a", Some(1))
    val c = group(space, "c", Some(2))
    group(SpaceId(space.value + 1), "other", Some(0))

    // a has display order 1 and comes first; b and c share order 2, and b was added first, so it
    // has the lower id and comes before c. The group in the next space is left out.
    assertEquals(List(a, b, c).map(_.id), await(repo.allGroups(space)).map(_.id))
    assertEquals(List(Nil, List(user), Nil), await(repo.allGroups(space)).map(_.members.map(_.userId)))
    assertEquals(List(Nil, Nil, Nil), await(repo.allGroupsWithoutMembers(space)).map(_.members))
    // Descending gives c, b, a; with the Some(1) argument the first entry is skipped and two are
    // taken, leaving b, a.
    assertEquals(List(b, a).map(_.id), await(repo.allGroupsOfSpace(space, OffsetPagination(2, Some(1), Order.Descending))).map(_.id))
    assertEquals(List(a).map(_.id), await(repo.allGroupsOfSpace(space, OffsetPagination(1, None, Order.Ascending))).map(_.id))
    // The result follows the order of the requested ids, c before a; one unknown id makes the
    // whole lookup missing.
    assertEquals(List(c, a).map(_.id), await(repo.groupOfIds(space, List(c.id, a.id))).map(_.id))
    assertTrue(missing(repo.groupOfIds(space, List(a.id, GroupId(-1)))))

    await(repo.updateGroupDisplayOrder(space, List(c.id, b.id, a.id)))
    assertEquals(List(c, b, a).map(_.id), await(repo.allGroups(space)).map(_.id))
    // The new display orders are numbered from 0 in the order of the given list.
    assertEquals(List(Some(0), Some(1), Some(2)), await(repo.allGroups(space)).map(_.displayOrder))
    // An id not in the space makes the whole reorder fail.
    assertTrue(missing(repo.updateGroupDisplayOrder(space, List(a.id, GroupId(-1)))))
  }
}
