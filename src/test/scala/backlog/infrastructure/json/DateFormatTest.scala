/*
 * Checks DateFormat.toHumanReadable with fixed message texts: recent times read as minutes, hours
 * or days ago, and older ones as the date in the given pattern.
 */
package backlog.infrastructure.json

import java.time.ZonedDateTime

import backlog.domain.model.Messages
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import JsonFixture._

class DateFormatTest {

  implicit val c = ctx().copy(messages = Messages(Map("format.humanReadableDate.now" -> "just now ({0})",
    "format.humanReadableDate.one.min" -> "a minute ago", "format.humanReadableDate.hour" -> "{1} hours ago",
    "format.humanReadableDate.date" -> "{1} days ago")))

  private def ago(seconds: Long) = DateFormat.toHumanReadable(ZonedDateTime.now().minusSeconds(seconds), "yyyy/MM/dd")

  @Test
  def recentDatesAreTellingHowLongAgoOlderOnesTheDate(): Unit = {
    assertEquals("a minute ago", ago(119))
    // The {1} argument carries the count, so 5 hours and 10 seconds ago reads as "5 hours ago".
    assertEquals("5 hours ago", ago(5 * 3600 + 10))
    assertEquals("3 days ago", ago(3 * 86400 + 10))
    val old = ZonedDateTime.now().minusDays(40)
    assertEquals(old.format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd")),
      DateFormat.toHumanReadable(old, "yyyy/MM/dd"))
    // A time an hour in the future gets the "now" text, with its {0} argument filled in.
    assertTrue(ago(-3600).startsWith("just now ("))
  }
}
