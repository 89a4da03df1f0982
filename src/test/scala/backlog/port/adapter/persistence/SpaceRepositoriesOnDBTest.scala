/*
 * Runs the space-level repositories against the test database. It covers space records, the one
 * notice per space, disk usage sums, Japanese holidays, remote addresses, service types,
 * information rows, temporary uploads and login history. Fixtures come from the repositories
 * themselves, from DAO create calls, or from raw SQL through scalikejdbc. Ids from unique() keep
 * each test's rows apart.
 */
package backlog.port.adapter.persistence

import java.time.{ LocalDate, LocalTime, ZonedDateTime }
import java.time.temporal.ChronoUnit

import backlog.TestServers
import backlog.TestServers.{ await, io, unique, missing }
import backlog.domain.model.config.TextFormattingRule
import backlog.domain.model.information.InformationId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space._
import backlog.domain.model.temp.{ TemporaryAttachment, TemporaryAttachmentId }
import backlog.port.adapter.persistence.mysql.{ InformationDao, RemoteAddressDao, ServiceTypeDao }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scalikejdbc._


/** Spaces and what hangs on a space: notice, disk usage, holidays, addresses, service types, information, uploads, sign-ins. */
class SpaceRepositoriesOnDBTest {

  private val now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS)
  TestServers.configuration // opens the pools that the SQL of the fixtures uses

  @Test def spaceIsAddedFoundByIdAndKeyUpdatedAndRemoved(): Unit = {
    val repo = TestServers.instance[SpaceRepositoryOnDB]
    val key = s"SP${unique()}"
    // Passed in with id 0; the positive id asserted next is the one that comes back from add.
    val added = await(repo.add(Space(SpaceId(0), key, "Space", Some(UserId(7)), img = true, None, Language.Japanese,
      "Asia/Tokyo", Some(1), Some(LocalTime.of(9, 30)), Some(TextFormattingRule.Markdown), useNulabAccount = false, None,
      None, now, None, now)))
    assertTrue(added.id.value > 0)
    val found = await(repo.spaceOfId(added.id))
    assertEquals(added.copy(useNulabAccount = false), found)
    assertEquals(found, await(repo.spaceOfKey(key)))

    // Setting the report time and the text formatting rule to None must clear them in storage.
    await(repo.update(found.copy(name = "Renamed", reportSendTime = None, textFormattingRule = None)))
    val updated = await(repo.spaceOfKey(key))
    assertEquals(("Renamed", None, None), (updated.name, updated.reportSendTime, updated.textFormattingRule))

    await(repo.remove(updated))
    // After remove, neither the lookup by id nor the lookup by key finds the space.
    assertTrue(missing(repo.spaceOfId(added.id)))
    assertTrue(missing(repo.spaceOfKey(key)))
  }

  @Test def spaceNotificationIsOnePerSpace(): Unit = {
    val repo = TestServers.instance[SpaceNotificationRepositoryOnDB]
    val spaceId = SpaceId(unique())
    assertEquals(None, await(repo.optSpaceNotificationOfSpaceId(spaceId)))
    // Before any row exists, the opt form gives None and the plain form fails.
    assertTrue(missing(repo.spaceNotificationOfSpaceId(spaceId)))
    val added = await(repo.add(SpaceNotification(spaceId, Some("hello"), None, now, None, now)))
    // The update also moves updated an hour ahead, and the read must carry that value.
    await(repo.update(added.copy(content = Some("bye"), updated = now.plusHours(1))))
    assertEquals(added.copy(content = Some("bye"), updated = now.plusHours(1)), await(repo.spaceNotificationOfSpaceId(spaceId)))
  }

  @Test def diskUsageIsSummedOverTheProjectsOfTheSpace(): Unit = {
    val repo = TestServers.instance[DiskUsageRepositoryOnDB]
    val spaceId = unique()
    // Raw inserts make two projects in the space and one in the next space id, each id taken from
    // the generated key.
    val Seq(p1, p2, other) = Seq(spaceId, spaceId, spaceId + 1).map { s =>
      ProjectId(DB.autoCommit { implicit session =>
        sql"INSERT INTO project (space_id, project_key, disabled, name, archived, created, updated) VALUES ($s, 'P', 0, 'p', false, $now, $now)"
          .updateAndReturnGeneratedKey.apply().toInt
      })
    }
    // A space with no usage rows sums to 0.
    assertEquals(0L, await(repo.spaceUsage(SpaceId(spaceId))))
    await(repo.add(DiskUsage(p1, DiskUsageType.Issue, 100, now)))
    await(repo.add(DiskUsage(p1, DiskUsageType.Wiki, 20, now)))
    await(repo.add(DiskUsage(p2, DiskUsageType.Issue, 3, now)))
    await(repo.add(DiskUsage(other, DiskUsageType.Issue, 5000, now)))

    // 100 + 20 + 3 = 123; the 5000 of the project in the other space is left out.
    assertEquals(123L, await(repo.spaceUsage(SpaceId(spaceId))))
    // Issue only: 100 from p1 plus 3 from p2.
    assertEquals(103L, await(repo.spaceUsageOf(SpaceId(spaceId), DiskUsageType.Issue)))
    assertEquals(Set(DiskUsageType.Issue, DiskUsageType.Wiki), await(repo.allDiskUsagesOfProjectId(p1)).map(_.typeId).toSet)
    // p1 has two rows and p2 has one.
    assertEquals(3, await(repo.allDiskUsagesOfProjectIds(Seq(p1, p2))).size)

    await(repo.update(DiskUsage(p1, DiskUsageType.Wiki, 50, now.plusMinutes(1))))
    assertEquals(Some(DiskUsage(p1, DiskUsageType.Wiki, 50, now.plusMinutes(1))),
      await(repo.optDiskUsagesOfProject(p1, DiskUsageType.Wiki)))
    // Clearing keeps the row with amount 0, so the sum drops to 0 + 50 + 3 = 53.
    await(repo.clearDiskUsageOfProjectAndType(p1, DiskUsageType.Issue))
    assertEquals(Some(0L), await(repo.optDiskUsagesOfProject(p1, DiskUsageType.Issue)).map(_.amount))
    assertEquals(53L, await(repo.spaceUsage(SpaceId(spaceId))))
    // No Git row was ever added for p2, so the result is None.
    assertEquals(None, await(repo.optDiskUsagesOfProject(p2, DiskUsageType.Git)))
  }

  @Test def holidaysAreTheDaysWithinBothBoundsInDateOrder(): Unit = {
    val repo = TestServers.instance[HolidayRepositoryOnDB]
    // A start day in the year 2200 or later, moved four days per step of unique() modulo 100000,
    // which leaves room for the four days inserted below.
    val base = LocalDate.of(2200, 1, 1).plusDays(unique() % 100000 * 4L)
    val ids = (0 to 3).map { d =>
      val id = unique()
      DB.autoCommit { implicit session =>
        // Holiday h<d> lies d days before base plus 3, so h0 is the latest day and h3 falls on
        // base itself.
        sql"INSERT INTO holiday (id, date, name, created, updated) VALUES ($id, ${base.plusDays(3 - d)}, ${s"h$d"}, $now, $now)".update.apply()
      }
      id
    }
    val zone = now.getZone
    // Both bounds count: base + 1 (h2) and base + 3 (h0) are in, while base (h3) is out. The
    // filter then drops holidays from other rows.
    val found = await(repo.allJapaneseHolidays(base.plusDays(1).atStartOfDay(zone), base.plusDays(3).atStartOfDay(zone)))
      .filter(h => ids.contains(h.id.value))
    // Results come in date order, oldest first, not in insertion order.
    assertEquals(List("h2", "h1", "h0"), found.map(_.name))
    assertEquals(base.plusDays(1), found.head.date.toLocalDate)
  }

  @Test def remoteAddressesAndServiceTypesAreLookedUp(): Unit = {
    val spaceId = unique()
    val ra = RemoteAddressDao.create(Some(spaceId), Some("10.0.0.0"), Some("8"), None, None, now, None, now)
    RemoteAddressDao.create(Some(spaceId + 1), Some("10.0.0.1"), None, None, None, now, None, now)
    // Only the row of this space comes back, mapped field by field from the DAO row.
    assertEquals(List(RemoteAddress(RemoteAddressId(ra.id), Some(SpaceId(spaceId)), Some("10.0.0.0"), Some("8"), None, None, now, None, now)),
      await(TestServers.instance[RemoteAddressRepositoryOnDB].findBySpaceId(SpaceId(spaceId))))

    val repo = TestServers.instance[ServiceTypeRepositoryOnDB]
    val target = s"t${unique()}"
    val st = ServiceTypeDao.create("svc", target, Some(2), "/p", "JPY", "yen", currencyUnitHead = false, 1, "#,##0", None, now, None, now)
    val found = await(repo.optServiceTypeOfTarget(target))
    assertEquals(Some(ServiceTypeId(st.id)), found.map(_.id))
    assertEquals(found, await(repo.findById(ServiceTypeId(st.id))))
    // An unknown target gives None rather than a failure.
    assertEquals(None, await(repo.optServiceTypeOfTarget(target + "x")))
  }

  @Test def informationIsTheActiveRowsOfKeyAndLanguage(): Unit = {
    val repo = TestServers.instance[InformationRepositoryOnDB]
    val key = s"info${unique()}"
    def info(lang: Language, from: ZonedDateTime, to: ZonedDateTime, updated: ZonedDateTime) =
      InformationDao.create(key, lang.value, Some("c"), from, to, None, None, None, now, None, updated).id
    val a = info(Language.Japanese, now.minusDays(1), now.plusDays(1), now.minusHours(2))
    val b = info(Language.Japanese, now.minusDays(2), now.plusDays(2), now.minusHours(1))
    // A Japanese row whose window ended yesterday; it is never returned.
    info(Language.Japanese, now.minusDays(2), now.minusDays(1), now)
    // An active English row, left out by the language filter.
    info(Language.English, now.minusDays(1), now.plusDays(1), now)

    // Only the two active Japanese rows come back, a then b.
    assertEquals(List(a, b), await(repo.informationsOfByInfoKeyAndLang(key, Language.Japanese)).map(_.informationId.value))
    // With a bound one day back, b, updated an hour ago, wins over a, updated two hours ago.
    assertEquals(Some(InformationId(b)), await(repo.optLatestInformation(key, Language.Japanese, now.minusDays(1))).map(_.informationId))
    // With the bound at exactly b's updated time nothing is returned, so a row must be updated
    // after the bound.
    assertEquals(None, await(repo.optLatestInformation(key, Language.Japanese, now.minusHours(1))))
  }

  @Test def temporaryAttachmentsBelongToTheirCreator(): Unit = {
    val repo = TestServers.instance[TemporaryAttachmentRepositoryOnDB]
    val user = UserId(unique())
    // old was created two days ago and carries content; recent has none.
    val old = await(repo.store(TemporaryAttachment(TemporaryAttachmentId(0), "a.txt", 3, Some("abc".getBytes), Some(user), now.minusDays(2), Some(user), now)))
    val recent = await(repo.store(TemporaryAttachment(TemporaryAttachmentId(0), "b.txt", 1, None, Some(user), now, Some(user), now)))

    val found = await(repo.attachmentOfIdAndUserId(old.id, user))
    assertEquals(("a.txt", "abc"), (found.name, new String(found.content.get)))
    // Another user cannot fetch the attachment by its id.
    assertTrue(missing(repo.attachmentOfIdAndUserId(old.id, UserId(user.value + 1))))
    // The unknown id -1 is skipped rather than failing the call.
    assertEquals(List(recent.id), await(repo.attachmentOfIdsAndUserId(Seq(recent.id, TemporaryAttachmentId(-1)), user)).map(_.id))
    assertEquals(2, await(repo.countOfCreatedUserId(user)))
    val createdBefore = await(repo.attachmentIdsOfCreated(now.minusDays(1)))
    // The one-day cutoff takes old, created two days back, and not recent.
    assertTrue(createdBefore.contains(old.id) && !createdBefore.contains(recent.id))

    await(repo.update(recent.copy(name = "c.txt")))
    assertEquals("c.txt", await(repo.attachmentOfIdAndUserId(recent.id, user)).name)
    await(repo.remove(old.id))
    assertEquals(1, await(repo.countOfCreatedUserId(user)))
  }

  @Test def loginHistoryKeepsTheNewestRowsOfAUser(): Unit = {
    val repo = TestServers.instance[LoginHistoryRepositoryOnDB]
    val user = UserId(unique())
    // Before any login there is no cutoff.
    assertEquals(None, await(repo.optOldestLoginHistoryUpdatedOfUser(user, 3)))
    def login(at: ZonedDateTime) = await(repo.add(LoginHistory(LoginHistoryId(0), Some("ja"), None, None, None, None,
      Some("127.0.0.1"), None, Some("agent"), None, None, None, Some(540L), Some(SpaceId(1)), Some(user), Some("u"),
      Some(Language.Japanese), None, None, at, None, at)))
    // Four logins, one to four hours back, with updated equal to created for each.
    val ids = (1 to 4).map(h => login(now.minusHours(h)).id)
    assertEquals(4, ids.distinct.size)
    assertEquals(4, await(repo.countOfUser(user)))
    val cutoff = await(repo.optOldestLoginHistoryUpdatedOfUser(user, 3))
    // The third newest row is the one three hours back. Instants are compared, so the zone of the
    // value read back does not matter.
    assertEquals(Some(now.minusHours(3).toInstant), cutoff.map(_.toInstant))

    // Only the row four hours back is older than the cutoff; the row at the cutoff stays.
    await(repo.removeOlderThanUpdatedByUser(user, cutoff.get))
    assertEquals(3, await(repo.countOfUser(user)))
    // With a limit above the row count, the oldest remaining row is returned.
    assertEquals(Some(now.minusHours(3).toInstant), await(repo.optOldestLoginHistoryUpdatedOfUser(user, 10)).map(_.toInstant))
  }
}
