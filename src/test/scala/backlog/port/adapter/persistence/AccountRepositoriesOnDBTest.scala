/*
 * Checks the database repositories behind signing in. These cover API keys and auto-login entries
 * by user, linked accounts by user, nulab id and invitation id within a space, and the apps space
 * attached to a space. Each test builds rows from unique ids, adds them, reads them back through
 * each finder, then updates or removes them. Finders named opt… give None for a missing row, while
 * the plain ones fail, and missing reports that failure.
 */
package backlog.port.adapter.persistence

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

import backlog.TestServers
import backlog.TestServers.{ await, io, unique, missing }
import backlog.domain.model.nulabaccount.{ NulabAccount, NulabAccountId, NulabAccountRole }
import backlog.domain.model.nulabapps.{ NulabAppsSpace, NulabAppsSpaceId }
import backlog.domain.model.space._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** How users sign in: API keys, automatic log-in, linked accounts and the apps space of a space. */
class AccountRepositoriesOnDBTest {

  /**
   * Truncated to whole seconds so that rows read back compare equal to the values written.
   */
  private val now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS)

  @Test def apiKeysAndAutoLoginsAreAddedFoundAndRemoved(): Unit = {
    val keys = TestServers.instance[ApiKeyRepositoryOnDB]
    val user = UserId(unique())
    // Two keys of the same user that differ only in id and memo, so allApiKeysOfUser must return
    // both.
    val Seq(k1, k2) = Seq(1, 2).map(n => ApiKey(ApiKeyId(s"key$n-${unique()}"), user, 1, s"memo$n", Some(user), now, None, now))
    Seq(k1, k2).foreach(k => await(keys.add(k)))
    assertEquals(Set(k1, k2), await(keys.allApiKeysOfUser(user)).toSet)
    assertEquals(k1, await(keys.apiKeyOfId(k1.apiKey)))
    await(keys.remove(k1.apiKey))
    assertEquals(None, await(keys.optApiKeyOfId(k1.apiKey)))
    assertTrue(missing(keys.apiKeyOfId(k1.apiKey)))

    val logins = TestServers.instance[AutologinUserRepositoryOnDB]
    // Two entries belong to user and one belongs to another user, which shows removeByUserId
    // deletes only the given user's rows.
    val Seq(a1, a2, a3) = Seq(user, user, UserId(unique())).map(u =>
      await(logins.add(AutoLoginUser(AutoLoginUserId(s"al${unique()}"), SpaceId(1), u, None, now, None, now))))
    assertEquals(Some(a1), await(logins.optAutoLoginUserOfId(a1.id)))
    await(logins.removeById(a1.id))
    assertEquals(None, await(logins.optAutoLoginUserOfId(a1.id)))
    await(logins.removeByUserId(user))
    // After removeByUserId, a2 is gone, while a3, which belongs to the other user, stays.
    assertEquals(List(None, Some(a3)), List(a2, a3).map(a => await(logins.optAutoLoginUserOfId(a.id))))
  }

  @Test def linkedAccountsAreFoundByUserNulabIdAndInvitation(): Unit = {
    val repo = TestServers.instance[NulabAccountRepositoryOnDB]
    val space = SpaceId(unique())
    val Seq(u1, u2) = Seq(unique(), unique()).map(UserId)
    // Added with id 0; the returned account carries the generated id, which is checked as positive
    // below.
    val a1 = await(repo.add(NulabAccount(NulabAccountId(0), space, u1, synchronize = true, "nid1", Some("inv1"), Some("uq"),
      Some("a@example.com"), Some("A"), Some(NulabAccountRole("admin")), acceptedInvitation = false, None, now, None, now)))
    // The copy keeps a1's id, yet the stored row gets a different one, so add assigns ids itself.
    val a2 = await(repo.add(a1.copy(userId = u2, nulabId = "nid2", invitationNulabId = None, role = None)))
    assertTrue(a1.id.value > 0 && a2.id != a1.id)

    assertEquals(a1, await(repo.accountOfUserId(u1)))
    assertEquals(a2, await(repo.accountOfNulabId(space, "nid2")))
    assertEquals(a1, await(repo.accountOfInvitationNulabId(space, "inv1")))
    assertEquals(Set(a1, a2), await(repo.allAccounts(space)).toSet)
    // The same nulab id looked up in the next space finds nothing, so these lookups are scoped to
    // their space.
    assertEquals(None, await(repo.optAccountOfNulabId(SpaceId(space.value + 1), "nid1")))
    assertTrue(missing(repo.accountOfNulabId(SpaceId(space.value + 1), "nid1")))
    assertTrue(missing(repo.accountOfInvitationNulabId(space, "inv2")))

    await(repo.update(a1.copy(acceptedInvitation = true, invitationNulabId = None)))
    assertEquals(a1.copy(acceptedInvitation = true, invitationNulabId = None), await(repo.accountOfUserId(u1)))
    await(repo.remove(a1.id))
    assertEquals(None, await(repo.optAccountOfUserId(u1)))
    assertTrue(missing(repo.accountOfUserId(u1)))
  }

  @Test def appsSpaceIsJoinedToItsSpace(): Unit = {
    val spaces = TestServers.instance[SpaceRepositoryOnDB]
    val space = await(spaces.add(Space(SpaceId(0), s"AS${unique()}", "S", None, img = false, None, Language.English, "UTC",
      None, None, None, useNulabAccount = false, None, None, now, None, now)))
    val repo = TestServers.instance[NulabAppsSpaceRepositoryOnDB]
    assertTrue(missing(repo.nulabAppsSpaceOfSpaceId(space.id)))
    val apps = await(repo.add(NulabAppsSpace(NulabAppsSpaceId(0), space.id, "apps", "Apps", None, now, None, now)))
    assertTrue(apps.id.value > 0)
    await(repo.update(apps.copy(name = "Renamed")))
    assertEquals(apps.copy(name = "Renamed"), await(repo.nulabAppsSpaceOfSpaceId(space.id)))
    // Reading the space again shows the renamed apps space joined onto it.
    assertEquals(Some(apps.copy(name = "Renamed")), await(spaces.spaceOfId(space.id)).nulabAppsSpace)
  }
}
