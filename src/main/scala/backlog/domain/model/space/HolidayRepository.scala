/*
 * Lists, asynchronously, the Japanese holidays between a start and an end time.
 */
package backlog.domain.model.space

import java.time.ZonedDateTime

import scala.concurrent.Future

import backlog.support.IOContext

trait HolidayRepository {
  def allJapaneseHolidays(start: ZonedDateTime, end: ZonedDateTime)(implicit io: IOContext): Future[List[Holiday]]
}
