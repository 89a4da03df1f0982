/*
 * Formats dates for JSON output: the toIso8601Format overloads produce UTC timestamps, and
 * toHumanReadable produces a localized relative-time message for recent instants. The Date and
 * ZonedDateTime overloads first shift the instant to UTC so the literal 'Z' suffix is accurate.
 * toHumanReadable compares epoch milliseconds against Now and picks a message bucket by size.
 */
package backlog.infrastructure.json

import java.time.{LocalDate, ZonedDateTime, ZoneOffset}
import java.time.format.DateTimeFormatter
import java.util.Date
import backlog.domain.model.UserContext
import backlog.domain.model.time.Now

object DateFormat {

  val iso8601Format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
  /**
   * The time part is quoted literal text, so a LocalDate, which has no hour fields, can be
   * formatted without error and always shows midnight.
   */
  val  iso8601DateFormat= DateTimeFormatter.ofPattern("yyyy-MM-dd'T'00:00:00'Z'")
  val LocalDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")

  /**
   * These thresholds are in milliseconds, matching the epoch-millisecond difference computed
   * below. They are Longs: a month (2,592,000,000 ms) does not fit an Int.
   */
  private val min: Long = 1000L * 60
  private val hour = min * 60
  private val day = hour * 24
  private val month = day * 30

  def toIso8601Format(date: Date) =
    iso8601Format.format(ZonedDateTime.ofInstant(date.toInstant, ZoneOffset.UTC))

  def toIso8601Format(date: ZonedDateTime) =
    iso8601Format.format(date.withZoneSameInstant(ZoneOffset.UTC))

  def toIso8601Format(date: LocalDate) =
    iso8601DateFormat.format(date)

  def toHumanReadable(date: ZonedDateTime, defaultFormat: String)(
      implicit ctx: UserContext): String = {
    // A future date gives a negative difference, which falls into the first case and reads as now.
    val duration = Now.zonedDateTime.toInstant.toEpochMilli - date.toInstant.toEpochMilli
    // Formatted in the date's own zone, not UTC, and passed to every message as its first
    // argument.
    val formattedDate = DateTimeFormatter.ofPattern(defaultFormat).format(date)
    duration match {
      case t if t < min => ctx.messages("format.humanReadableDate.now", formattedDate)
      case t if t < hour =>
        // Integer division truncates: 119,999 ms gives 1 and the singular key, while 120,000 ms
        // gives 2 and the plural key.
        val d = t / min
        ctx.messages(if (d == 1L) "format.humanReadableDate.one.min"
        else "format.humanReadableDate.min", formattedDate, d)
      case t if t < day =>
        val d = t / hour
        ctx.messages(if (d == 1L) "format.humanReadableDate.one.hour"
        else "format.humanReadableDate.hour", formattedDate, d)
      case t if t < month =>
        val d = t / day
        ctx.messages(if (d == 1L) "format.humanReadableDate.one.date"
        else "format.humanReadableDate.date", formattedDate, d)
      // At 30 days (2,592,000,000 ms) or more, only the formatted date is shown.
      case _ => formattedDate
    }
  }
}
