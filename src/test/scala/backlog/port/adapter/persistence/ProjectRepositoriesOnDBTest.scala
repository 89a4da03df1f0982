/*
 * Checks the project repositories against the test database: projects of a space, direct and group
 * members, leader flags, recently viewed projects and themes. Projects go in through the
 * repository, and users go in through raw SQL. Groups are added through GroupRepositoryOnDB before
 * being attached to a project. Every test works in a space with a unique id, so counts and
 * listings see only the test's own projects.
 */
package backlog.port.adapter.persistence

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

import backlog.TestServers
import backlog.TestServers.{ await, io, unique, missing }
import backlog.domain.model.group.{ Group, GroupId, GroupMember }
import backlog.domain.model.project._
import backlog.domain.model.space.{ Role, SpaceId, User, UserId }
import backlog.support.{ FlagQuery, OffsetPagination, Order }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scalikejdbc._


/** Projects, their members (users and groups), recently viewed projects and themes. */
class ProjectRepositoriesOnDBTest {

  private val now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS)
  TestServers.configuration // opens the pools that the SQL of the fixtures uses

  /**
   * Lazy, so each repository is created on first use and after TestServers.configuration has run.
   */
  private lazy val projects = TestServers.instance[ProjectRepositoryOnDB]
  private lazy val members = TestServers.instance[ProjectUserRepositoryOnDB]
  private lazy val groups = TestServers.instance[ProjectGroupRepositoryOnDB]
  private lazy val recent = TestServers.instance[UserRecentProjectRepositoryOnDB]

  /**
   * disabled is an Int, not a flag. The other project settings are fixed, so only key, order,
   * archive and disabled state vary between tests.
   */
  private def project(space: SpaceId, key: String, order: Option[Int] = None, archived: Boolean = false, disabled: Int = 0) =
    await(projects.add(Project(ProjectId(0), space, key, disabled, s"name of $key", order, archived, useGantt = true,
      useBurndown = false, useResolvedForChart = true, useParentChildIssue = false, None, None, None, None, now, None, now)))

  /**
   * Inserts the user row directly and builds the User from the same values plus the generated key.
   * It is not read back from the database.
   */
  private def user(space: SpaceId, role: Role, disabled: Int = 0): User = {
    val login = s"u${unique()}"
    val id = DB.autoCommit { implicit s =>
      sql"""INSERT INTO users (space_id, user_id, mail_address, name, role_type, disabled, created, updated)
            VALUES (${space.value}, $login, ${login + "@example.com"}, $login, ${role.value}, $disabled, $now, $now)"""
        .updateAndReturnGeneratedKey.apply().toInt
    }
    User(UserId(id), space, login, s"$login@example.com", None, login, role, None, None, None, None, disabled, None, None, now, None, now)
  }

  /**
   * Adds a direct membership, keyed by the pair of project and user ids.
   */
  private def member(p: Project, u: User, leader: Boolean = false) =
    await(members.add(ProjectUser(ProjectUserId(p.id, u.id), p.id, u, leader, None, now, None, now)))

  /**
   * Creates a group g in the project's space containing the given users, then attaches it to the
   * project with the given leader flag.
   */
  private def groupOf(p: Project, leader: Boolean, users: User*): ProjectGroup = {
    val ms = users.map(u => GroupMember(GroupId(0), u.id, None, Some(now), None, now)).toList
    val g = await(TestServers.instance[GroupRepositoryOnDB].add(Group(GroupId(0), p.spaceId, None, "g", None, ms, None, Some(now), None, now)))
    await(groups.add(ProjectGroup(ProjectGroupId(p.id, g.id), p.id, g, leader, None, now, None, now)))
  }

  @Test def projectIsFoundByIdOrKeyInItsSpaceUpdatedAndRemoved(): Unit = {
    val space = SpaceId(unique())
    val p = project(space, "MAIN")
    // Adding a project also creates its setting, with both flags false, and returns it on the
    // project.
    assertEquals(Some(ProjectSetting(p.id, projectLeaderCanEditProjectLeader = false, useWikiTreeView = false, None, now, None, now)), p.projectSetting)
    assertEquals(p, await(projects.projectOfId(p.id)))
    assertEquals(p, await(projects.projectOfId(space, p.id)))
    assertEquals(p, await(projects.projectOfKey(space, "MAIN")))
    // The decimal string of the id resolves just like the key.
    assertEquals(p, await(projects.projectOfIdOrKey(space, p.id.value.toString)))
    assertEquals(p, await(projects.projectOfIdOrKey(space, "MAIN")))
    assertTrue(missing(projects.projectOfId(SpaceId(space.value + 1), p.id)))
    // A key made only of digits still resolves to the project with that key. The returned id is
    // the key's project, not the number read as an id.
    val numericKey = project(space, "2147483600")
    assertEquals(numericKey.id, await(projects.projectOfIdOrKey(space, "2147483600")).id)

    val changed = p.copy(name = "Renamed", archived = true, projectSetting = p.projectSetting.map(_.copy(useWikiTreeView = true)))
    await(projects.update(changed))
    assertEquals(changed, await(projects.projectOfId(p.id)))

    // A disabled project is not found by id, yet its key still counts as existing, and maxDisabled
    // reports 1 for it.
    val disabled = project(space, "OLD", disabled = 1)
    assertTrue(missing(projects.projectOfId(disabled.id)))
    assertEquals((true, true, false), (await(projects.existOfKey(space, "MAIN")), await(projects.existOfKey(space, "OLD")),
      await(projects.existOfKey(space, "NONE"))))
    assertEquals(1, await(projects.maxDisabled(space, "OLD")))
    // MAIN and the numeric key make 2, so the disabled OLD is not counted.
    assertEquals(2, await(projects.countProjectOfSpace(space)))
    project(space, "OLD") // a new project may take a disabled project's key
    assertTrue(await(projects.existOfKey(space, "OLD")))
    // After removal, both id and key lookups find nothing.
    await(projects.remove(p.id))
    assertTrue(missing(projects.projectOfId(p.id)))
    assertTrue(missing(projects.projectOfIdOrKey(space, "MAIN")))
  }

  @Test def projectsOfASpaceAreFilteredByArchiveAndReordered(): Unit = {
    val space = SpaceId(unique())
    // Only B is archived.
    val Seq(a, b, c) = Seq("A", "B", "C").map(k => project(space, k, archived = k == "B"))
    project(SpaceId(space.value + 1), "OTHER")
    def ids(f: FlagQuery) = await(projects.allProjectsOfSpaceId(space, f)).map(_.id)
    // Both returns all three, True returns only archived projects and False returns only
    // unarchived ones. The other space's project never appears.
    assertEquals((List(a.id, b.id, c.id), List(b.id), List(a.id, c.id)), (ids(FlagQuery.Both), ids(FlagQuery.True), ids(FlagQuery.False)))
    // The result keeps the requested order, c then a.
    assertEquals(List(c.id, a.id), await(projects.projectOfIds(List(c.id, a.id))).map(_.id))
    // One unknown id makes the whole lookup find nothing, instead of returning part of the list.
    assertTrue(missing(projects.projectOfIds(List(a.id, ProjectId(-1)))))

    // Position in the list becomes the display order from 0: c is 0, a is 1, b is 2. Listed as a,
    // b, c, that reads 1, 2, 0.
    await(projects.updateProjectDisplayOrder(space, List(c.id, a.id, b.id)))
    assertEquals(List(Some(1), Some(2), Some(0)), await(projects.allProjectsOfSpaceId(space, FlagQuery.Both)).map(_.displayOrder))
    val foreign = project(SpaceId(space.value + 1), "F")
    // A list containing a project of another space makes the reordering fail.
    assertTrue(missing(projects.updateProjectDisplayOrder(space, List(a.id, foreign.id))))
  }

  @Test def membersAreUsersDirectlyOrThroughGroupsAndLeadersAreFlagged(): Unit = {
    val space = SpaceId(unique())
    val Seq(p, q) = Seq("P", "Q").map(k => project(space, k))
    val Seq(dev, admin, viaGroup, stranger) = Seq(Role.Developer, Role.Admin, Role.Developer, Role.Developer).map(user(space, _))
    // gone is a disabled user, added to p as a plain member.
    val gone = user(space, Role.Developer, disabled = 1)
    val devOfP = member(p, dev, leader = true)
    member(p, admin, leader = true)
    member(p, gone)
    member(q, stranger)
    // viaGroup belongs to q only through g, which is a leader group.
    val g = groupOf(q, leader = true, viaGroup)

    assertEquals(devOfP, await(members.projectMemberOfId(ProjectUserId(p.id, dev.id))))
    assertTrue(missing(members.projectMemberOfId(ProjectUserId(q.id, dev.id))))
    // dev and admin are p's active members, while the disabled gone is left out. They are compared
    // as a set because no activity exists yet.
    assertEquals(Set(dev.id, admin.id), await(members.allProjectUsersOfProjectOrderByActive(p.id, 10)).map(_.user.id).toSet)
    // the member with the latest activity in the project comes first
    DB.autoCommit { implicit s =>
      sql"INSERT INTO project_activity (project_id, type, created_user_id, created, updated) VALUES (${p.id.value}, 1, ${admin.id.value}, $now, $now)"
        .update.apply()
    }
    // admin has the only activity row, so a limit of one returns admin.
    assertEquals(List(admin.id), await(members.allProjectUsersOfProjectOrderByActive(p.id, 1)).map(_.user.id))
    assertEquals(List(p.id), await(members.projectMembersByUserId(dev.id)).map(_.projectId))
    // viaGroup is a member of q through the group, stranger directly, and dev not at all.
    assertEquals(List(true, true, false), List(viaGroup, stranger, dev).map(u => await(members.isMemberOfProject(q.id, u.id))))
    // viaGroup and stranger share q. dev shares no project with viaGroup.
    assertEquals(List(true, false), List(stranger, dev).map(u => await(members.isMemberOfSameProject(viaGroup.id, u.id))))
    // dev leads p. admin was added with the leader flag yet is not reported as leader. viaGroup
    // leads q through the leader group.
    assertEquals(List(true, false, true, false), List(dev -> p, admin -> p, viaGroup -> q, stranger -> q)
      .map { case (u, pr) => await(members.isProjectLeader(pr.id, u)) })
    // Of these, only dev has a leader role.
    assertEquals(List(true, false, false), List(dev, admin, stranger).map(u => await(members.hasProjectLeaderRole(u))))

    // Clearing the flag on dev's membership ends dev's leadership of p.
    await(members.update(devOfP.copy(administrator = false)))
    assertFalse(await(members.isProjectLeader(p.id, dev)))
    // Called with the group's id, it returns the project group attached above.
    assertEquals(List(g.projectGroupId), await(groups.allProjectGroupsOfProject(g.group.id)).map(_.projectGroupId))
    // Over p and q only g is attached, and its single member is viaGroup.
    assertEquals(List(viaGroup.id), await(groups.projectGroupsByProjectIds(List(p.id, q.id))).flatMap(_.group.members.map(_.userId)))
    await(groups.update(g.copy(administrator = false)))
    // Clearing the group's flag also ends viaGroup's leadership of q.
    assertEquals((false, false), (await(groups.allProjectGroupsOfProject(g.group.id)).head.administrator, await(members.isProjectLeader(q.id, viaGroup))))

    // Three kinds of removal: one membership, all of one user, all of one project. The last takes
    // admin's membership of p.
    await(members.remove(ProjectUserId(p.id, dev.id)))
    await(members.removeByUserId(stranger.id))
    await(members.removeByProjectId(p.id))
    assertEquals(List(false, false, false), List(p -> dev, q -> stranger, p -> admin).map { case (pr, u) => await(members.isMemberOfProject(pr.id, u.id)) })
  }

  @Test def relatedAndRecentlyViewedProjectsOfAUser(): Unit = {
    val space = SpaceId(unique())
    // Only A is archived.
    val Seq(a, b, c, d) = Seq("A", "B", "C", "D").map(k => project(space, k, archived = k == "A"))
    val Seq(u, other) = Seq(user(space, Role.Developer), user(space, Role.Developer))
    Seq(a, b, c).foreach(member(_, u))
    val g = groupOf(d, leader = false, u)
    // hidden is added and then disabled through update.
    val hidden = project(space, "E")
    await(projects.update(hidden.copy(disabled = 1)))

    // Direct memberships a, b and c come first, then d through the group.
    assertEquals(List(a, b, c, d).map(_.id), await(projects.allRelatedProjects(u.id, FlagQuery.Both)).map(_.id))
    assertEquals(List(a.id), await(projects.allRelatedProjects(u.id, FlagQuery.True)).map(_.id))
    // Of the requested ids, only b and d come back.
    assertEquals(List(b, d).map(_.id), await(projects.allRelatedProjectsOfIds(u.id, List(b.id, d.id, hidden.id))).map(_.id))
    // Related projects of a group: only d.
    assertEquals(List(d.id), await(projects.allRelatedProjects(g.group.id, FlagQuery.Both)).map(_.id))
    // With an unknown group id in the list, only d is returned, as an unarchived project.
    assertEquals(List(d.id), await(projects.allRelatedProjects(List(g.group.id, GroupId(-1)), FlagQuery.False)).map(_.id))
    // Unarchived b, c and d come first, then the archived a.
    assertEquals(List(b, c, d, a).map(_.id), await(projects.allRelatedProjectsOrderArchived(u.id)).map(_.id))

    // Views are set minutes ago: b 4, c 3, a 2, hidden 1. other views a now.
    Seq(c -> 3, a -> 2, hidden -> 1, b -> 4).foreach { case (pr, ago) =>
      await(recent.add(UserRecentProject(u.id, pr.id, None, now.minusMinutes(ago), None, now)))
    }
    await(recent.add(UserRecentProject(other.id, a.id, None, now, None, now)))
    // Newest first gives a, c, b. hidden, although viewed last, is left out, and other's view does
    // not appear.
    assertEquals(List(a, c, b).map(_.id), await(recent.recentlyViewedProjects(u.id)).map(_.projectId))
    // Descending order is a, c, b, and skipping one while taking one gives c.
    assertEquals(List(c.id), await(recent.recentlyViewedProjects(u.id, OffsetPagination(1, Some(1), Order.Descending))).map(_.projectId))
    // Ascending order is b, c, a, and taking two from the start gives b, c.
    assertEquals(List(b, c).map(_.id), await(projects.recentlyViewedProjects(u.id, OffsetPagination(2, None, Order.Ascending))).map(_.id))
    // Viewed projects come first by recency (a, c, b), then the unviewed d.
    assertEquals(List(a, c, b, d).map(_.id), await(projects.allRelatedProjectsOrderRecent(u.id)).map(_.id))

    await(recent.remove(u.id, c.id))
    // other is not a member of a, so other's view of a is dropped, while u keeps a. b is not in
    // the list and is untouched.
    await(recent.removeNotProjectUser(List(a.id)))
    assertEquals(List(a, b).map(_.id), await(recent.recentlyViewedProjects(u.id)).map(_.projectId))
    assertEquals(Nil, await(recent.recentlyViewedProjects(other.id)))
  }

  @Test def themeIsReadPerProject(): Unit = {
    val projectId = unique()
    // The theme row is written through the DAO, with header image Some(true) and header image
    // repeat None.
    val theme = backlog.port.adapter.persistence.mysql.ProjectThemeDao.create(projectId, 3, Some(true), None, Some(2), Some("#fff"), None, now, None, now)
    val repo = TestServers.instance[ProjectThemeRepositoryOnDB]
    // Some(true) reads back as headerImage true, and None as headerImageRepeat false.
    assertEquals(Some(ProjectTheme(ProjectThemeId(theme.id), ProjectId(projectId), ThemeType(3), headerImage = true,
      headerImageRepeat = false, Some(2), Some("#fff"), None, now, None, now)), await(repo.optProjectThemeOfProject(ProjectId(projectId))))
    // A negated unique id matches no project, so the result is None.
    assertEquals(None, await(repo.optProjectThemeOfProject(ProjectId(-projectId))))
  }
}
