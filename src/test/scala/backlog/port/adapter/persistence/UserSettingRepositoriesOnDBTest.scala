/*
 * Runs the per-user setting repositories against the test database: icons, profiles, original
 * data, general settings, mail settings, per-project mail settings and SSH keys. Most tests add a
 * record, update it and expect the next read to equal the updated copy. Membership rows for
 * projects and parties are inserted with raw SQL through scalikejdbc.
 */
package backlog.port.adapter.persistence

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

import backlog.TestServers
import backlog.TestServers.{ await, io, unique, missing }
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space._
import backlog.port.adapter.persistence.mysql.UserSshKeyDao
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scalikejdbc._


/** What a user sets for themself: icon, profile, original data, settings, mail settings, SSH keys. */
class UserSettingRepositoriesOnDBTest {

  private val now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS)
  TestServers.configuration // opens the pools that the SQL of the fixtures uses

  @Test def iconProfileOriginalDataAndSettingAreOnePerUser(): Unit = {
    val user = UserId(unique())
    val icons = TestServers.instance[UserIconRepositoryOnDB]
    // With nothing stored for the user, the opt lookup gives None.
    assertEquals(None, await(icons.optUserIconOfUser(user)))
    val icon = await(icons.add(UserIcon(user, "d", "a.png", Some(16), None, None, now, None, now)))
    await(icons.update(icon.copy(fileName = "b.png", height = Some(32))))
    assertEquals(Some(icon.copy(fileName = "b.png", height = Some(32))), await(icons.optUserIconOfUser(user)))

    val profiles = TestServers.instance[UserProfileRepositoryOnDB]
    assertEquals(None, await(profiles.optUserProfileOfUser(user)))
    // Unlike the opt form, userProfileOfUser still returns a profile when nothing is stored: it
    // carries the user id and no location.
    assertEquals((user, None), { val p = await(profiles.userProfileOfUser(user)); (p.userId, p.location) })
    val profile = await(profiles.add(UserProfile(user, Some(true), Some("Fukuoka"), None, Some("http://a"), None, now, None, now)))
    await(profiles.update(profile.copy(biography = Some("bio"))))
    assertEquals(profile.copy(biography = Some("bio")), await(profiles.userProfileOfUser(user)))

    val originals = TestServers.instance[UserOriginalDataRepositoryOnDB]
    // With nothing stored, this lookup fails rather than returning a default; the settings lookup
    // below does the same.
    assertTrue(missing(originals.userOriginalDataOfUser(user)))
    val original = await(originals.add(UserOriginalData(user, "a@example.com", "A", None, None, now, None, now)))
    await(originals.update(original.copy(name = "B", icon = Some("i"))))
    assertEquals(original.copy(name = "B", icon = Some("i")), await(originals.userOriginalDataOfUser(user)))

    val settings = TestServers.instance[UserSettingRepositoryOnDB]
    assertTrue(missing(settings.userSettingOfUserId(user)))
    val setting = await(settings.add(UserSetting(user, Some(true), usePrivateAddress = false, None, Some(20), None, None, Some(true), None, now, None, now)))
    // Turning on the private address together with its key must persist both values.
    await(settings.update(setting.copy(usePrivateAddress = true, privateAddressKey = Some("k"))))
    assertEquals(setting.copy(usePrivateAddress = true, privateAddressKey = Some("k")), await(settings.userSettingOfUserId(user)))
  }

  @Test def mailSettingsOfAProjectAreThoseOfItsMembers(): Unit = {
    val repo = TestServers.instance[UserMailSettingRepositoryOnDB]
    val project = unique()
    // member is in the project and has settings, outsider has settings but no membership, and
    // unset is a member without settings.
    val Seq(member, outsider, unset) = Seq(unique(), unique(), unique()).map(UserId)
    def setting(u: UserId) = UserMailSetting(u, mail = true, issue = true, comment = false, allIssue = false, assignedIssue = true,
      createdIssue = false, wiki = true, notified = false, summary = true, subversion = false, git = true, myReport = false,
      htmlMail = true, announcement = false, forceUtf8 = true, excludeMailTypeInSubject = false, None, now, None, now)
    assertTrue(missing(repo.userMailSettingOfUserId(member)))
    Seq(member, outsider).foreach(u => await(repo.add(setting(u))))
    DB.autoCommit { implicit s =>
      Seq(member, unset).foreach { u =>
        // Membership is a raw project_user row.
        sql"INSERT INTO project_user (project_id, user_id, created, updated) VALUES ($project, ${u.value}, $now, $now)".update.apply()
      }
    }
    // a member who has no mail settings is left out
    assertEquals(List(setting(member)), await(repo.allUserMailSettingsOfProject(ProjectId(project))))

    // Changing mail and excludeMailTypeInSubject must both round-trip.
    await(repo.update(setting(member).copy(mail = false, excludeMailTypeInSubject = true)))
    assertEquals(setting(member).copy(mail = false, excludeMailTypeInSubject = true), await(repo.userMailSettingOfUserId(member)))
  }

  @Test def projectMailSettingsOfUsersWhoLeftTheProjectAreRemoved(): Unit = {
    val repo = TestServers.instance[UserProjectMailSettingRepositoryOnDB]
    // party gets linked to the project below, and groupMember belongs to that party.
    val (project, otherProject, party) = (ProjectId(unique()), ProjectId(unique()), unique())
    val Seq(member, groupMember, leaver) = Seq(unique(), unique(), unique()).map(UserId)
    def setting(u: UserId, p: ProjectId) = UserProjectMailSetting(u, p, mail = true, issue = false, comment = true, allIssue = false,
      assignedIssue = true, createdIssue = false, wiki = true, notified = false, summary = true, subversion = false, git = true,
      None, now, None, now)
    // add returns a record equal to the one passed in.
    assertEquals(setting(member, project), await(repo.add(setting(member, project))))
    Seq(groupMember, leaver).foreach(u => await(repo.add(setting(u, project))))
    // A setting for a project outside the removal list, which must survive the removal.
    await(repo.add(setting(leaver, otherProject)))
    DB.autoCommit { implicit s =>
      sql"INSERT INTO project_user (project_id, user_id, created, updated) VALUES (${project.value}, ${member.value}, $now, $now)".update.apply()
      sql"INSERT INTO project_party (project_id, party_id, created, updated) VALUES (${project.value}, $party, $now, $now)".update.apply()
      sql"INSERT INTO party_user (party_id, user_id, updated) VALUES ($party, ${groupMember.value}, $now)".update.apply()
    }
    // Keeps the settings of direct members and of members through a party; leaver's setting for
    // this project goes.
    await(repo.removeNotProjectUser(List(project)))
    def hasSetting(u: UserId, p: ProjectId) = await(repo.optUserProjectMailSettingOfUserAndProject(u, p)).isDefined
    // Expected: member and groupMember keep theirs, and leaver loses this project's setting but
    // keeps the one for otherProject.
    assertEquals(List(true, true, false, true),
      List(hasSetting(member, project), hasSetting(groupMember, project), hasSetting(leaver, project), hasSetting(leaver, otherProject)))

    // Explicit removal also takes out the setting of a current member.
    await(repo.remove(member, project))
    assertFalse(hasSetting(member, project))
  }

  @Test def sshKeysOfAUserAreRemovedTogether(): Unit = {
    val (user, other) = (unique(), unique())
    // Two keys for user, sharing the same fingerprint string, and one key for other.
    Seq(user, user, other).foreach(u => UserSshKeyDao.create(1, u, "ssh-ed25519 AAAA", s"fp$u", None, None, now, None, now))
    // removeByUserId returns the id it was given.
    assertEquals(UserId(user), await(TestServers.instance[UserSshKeyRepositoryOnDB].removeByUserId(UserId(user))))
    // Both of user's keys are gone and other's key stays.
    assertEquals((0, 1), (UserSshKeyDao.findByUserId(user).size, UserSshKeyDao.findByUserId(other).size))
  }
}
