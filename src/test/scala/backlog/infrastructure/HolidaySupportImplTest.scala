/*
 * Checks HolidaySupport against the test database. Japanese holidays are read into JSON on the
 * first call and served from a cache afterwards; other languages get an empty list.
 */
package backlog.infrastructure

import java.time.{ LocalDate, ZonedDateTime }

import backlog.TestServers._
import backlog.domain.model.space.{ HolidaySupport, Language }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scalikejdbc._

import scala.concurrent.ExecutionContext.Implicits.global

class HolidaySupportImplTest {

  @Test
  def japaneseHolidaysComeFromTheDatabaseOnceThenFromTheCacheOtherLanguagesHaveNone(): Unit = {
    // injectorWith builds a new injector, so this support starts without holidays cached by other
    // tests.
    val support = injectorWith("").getInstance(classOf[HolidaySupport]) // a fresh cache
    // unique() keeps the id and the name from clashing with rows that other runs left in the
    // shared table.
    val (id, date, name, now) = (unique(), LocalDate.now.plusDays(10), s"day ${unique()}", ZonedDateTime.now)
    DB.autoCommit { implicit s =>
      sql"INSERT INTO holiday (id, date, name, created, updated) VALUES ($id, $date, $name, $now, $now)".update.apply()
    }
    val json = await(support.getHolidayJson(Language.Japanese))
    assertTrue(json.contains(s""""year":${date.getYear},"month":${date.getMonthValue},"day":${date.getDayOfMonth},"name":"$name""""))
    DB.autoCommit { implicit s => sql"DELETE FROM holiday WHERE id = $id".update.apply() }
    // The row is already deleted, so getting the same JSON shows the second call came from the
    // cache.
    assertEquals(json, await(support.getHolidayJson(Language.Japanese)))
    assertEquals("[]", await(support.getHolidayJson(Language.English)))
  }
}
