/*
 * Integration tests of the licence repositories. They cover a licence added, updated and found per
 * space, and licence types read from a row inserted by SQL. They also cover the latest change-log
 * entry of a space, and space orders removed once past their time limit. Each test draws its own
 * ids from unique(), so the tests do not share rows.
 */
package backlog.port.adapter.persistence

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

import backlog.TestServers
import backlog.TestServers.{ await, io, unique, missing }
import backlog.domain.model.licence._
import backlog.domain.model.space.SpaceId
import backlog.port.adapter.persistence.mysql.{ LicenceChangelogDao, SpaceOrderDao }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scalikejdbc._


/** Licences of spaces, their types and change log, and orders of new spaces. */
class LicenceRepositoriesOnDBTest {

  /**
   * Cut to whole seconds, because the tests compare times read back from the database with it
   * directly.
   */
  private val now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS)
  TestServers.configuration // opens the pools that the SQL of the fixtures uses

  @Test def licenceIsKeptPerSpace(): Unit = {
    val repo = TestServers.instance[LicenceRepositoryOnDB]
    val space = SpaceId(unique())
    val licence = Licence(space, LicenceTypeId(3), 1, 2, 3, 4, 5, 6, 7, 8, 9, remoteAddress = true, 10, wikiAttachment = false,
      11, 12, fileSharing = true, subversion = false, subversionExternal = true, git = false, 13, 14, 5000000000L,
      gantt = true, burndown = false, parentChildIssue = true, postIssueByMail = false, nulabAccount = true, newUI = true,
      attribute = false, 15, Some(now), None, Some(true), Some(Payment(2)), now, Some(now.plusDays(30)), 16, 17, None,
      nulabAppsIntegration = true, None, now, None, now)
    // Nothing is stored for a new space id before add.
    assertTrue(missing(repo.findBySpaceId(space)))
    assertEquals(licence, await(repo.add(licence)))
    await(repo.update(licence.copy(userLimit = 100, limitDate = Some(now.plusYears(1)), licenceKey = Some("key"))))
    assertEquals(licence.copy(userLimit = 100, limitDate = Some(now.plusYears(1)), licenceKey = Some("key")),
      await(repo.findBySpaceId(space)))
    // The licence id takes the space's number. So find with LicenceId(space.value) returns the
    // same licence, and space plus one finds none.
    assertEquals(await(repo.findBySpaceId(space)), await(repo.find(LicenceId(space.value))))
    assertTrue(missing(repo.find(LicenceId(space.value + 1))))
  }

  @Test def licenceTypesAreFoundByIdAndListed(): Unit = {
    val repo = TestServers.instance[LicenceTypeRepositoryOnDB]
    val id = unique()
    DB.autoCommit { implicit s =>
      // Values go in column order. The assertion below checks the name, the limit 100, and
      // 30000000000, which is more than an Int holds, so storageLimit is a Long. It also checks
      // initialCost read as None from a NULL, and price as Some(2000).
      sql"""INSERT INTO licence_type VALUES ($id, 'Premium', 100, 200, 1, 2, 3, 4, 5, 6, 7, true, 8, true, 9, 10, true, true,
        false, true, 11, 12, 30000000000, true, true, true, false, true, true, 13, NULL, 2000, true, 1, false, NULL, $now, NULL, $now)"""
        .update.apply()
    }
    val found = await(repo.licenceTypeOfId(LicenceTypeId(id)))
    assertEquals(("Premium", 100, 30000000000L, None, Some(2000)), (found.name, found.projectLimit, found.storageLimit, found.initialCost, found.price))
    assertTrue(await(repo.allLicenceType()).contains(found))
    // The negated id matches no row.
    assertTrue(missing(repo.licenceTypeOfId(LicenceTypeId(-id))))
  }

  @Test def lastChangelogIsTheLatestChangeOfTheSpaceOrOfTheGivenTypes(): Unit = {
    val repo = TestServers.instance[LicenceChangelogRepositoryOnDB]
    val space = unique()
    def change(typeId: Int, on: ZonedDateTime) = LicenceChangelogDao.create(on, space, typeId, 1, 2, 3, 4, 5, 6, 7, 8, 9,
      remoteAddress = false, 10, wikiAttachment = true, 11, 12, fileSharing = false, subversion = true, subversionExternal = false,
      git = true, 13, 14, 15L, gantt = false, burndown = true, parentChildIssue = false, postIssueByMail = true, nulabAccount = false,
      attribute = true, 16, now, None, None, None, now, None, 17, 18, None, now, None, now).id
    // Entries are made out of date order: type 1 three days back, type 2 one day back, and type 3
    // two days back.
    val first = change(1, now.minusDays(3))
    val last = change(2, now.minusDays(1))
    change(3, now.minusDays(2))

    // The latest entry is chosen by date, not by insertion, so type 2's entry wins over type 3's,
    // which was made after it.
    assertEquals(Some(last), await(repo.optLastChangelog(SpaceId(space))).map(_.id.value))
    // Limited to types 1 and 5, only the type 1 entry qualifies. Type 5 alone has none.
    assertEquals(Some(first), await(repo.optLastChangelogOfLicenceTypeIds(SpaceId(space), Seq(LicenceTypeId(1), LicenceTypeId(5)))).map(_.id.value))
    assertEquals(None, await(repo.optLastChangelogOfLicenceTypeIds(SpaceId(space), Seq(LicenceTypeId(5)))))
    assertEquals(None, await(repo.optLastChangelog(SpaceId(space + 1))))
  }

  @Test def spaceOrdersExpireAfterTheirAuthLimit(): Unit = {
    val repo = TestServers.instance[SpaceOrderRepositoryOnDB]
    val Seq(fresh, old, removed) = Seq(1, 2, 3).map(n => s"order$n-${unique()}")
    // The fifth argument is one hour inside the expiry window for fresh and one hour past it for
    // old.
    SpaceOrderDao.create(fresh, "auth", Some("<order/>"), None, now.minusHours(SpaceOrder.defaultSpaceOrderExpireHours - 1), None, now)
    SpaceOrderDao.create(old, "auth", None, None, now.minusHours(SpaceOrder.defaultSpaceOrderExpireHours + 1), None, now)
    SpaceOrderDao.create(removed, "auth", None, None, now, None, now)

    assertEquals(Some(SpaceOrder(SpaceKey(fresh), "auth", Some("<order/>"), None,
      now.minusHours(SpaceOrder.defaultSpaceOrderExpireHours - 1), None, now)), await(repo.optSpaceOrderOfSpaceKey(fresh)))
    await(repo.remove(removed))
    await(repo.removeByAuthLimit())
    // Only fresh survives: old is past the limit, and removed was deleted by key.
    assertEquals(List(true, false, false), List(fresh, old, removed).map(k => await(repo.optSpaceOrderOfSpaceKey(k)).isDefined))
  }
}
