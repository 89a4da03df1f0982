/*
 * Loads Japanese holidays in a date range through HolidayDao on the DB execution context and maps
 * each row to a Holiday.
 */
package backlog
package port.adapter.persistence

import javax.inject._
import scala.concurrent.Future
import java.time.ZonedDateTime
import support._
import domain.model.space.{Holiday, HolidayRepository}
import port.adapter.persistence.mysql._
import port.adapter.persistence.record._

class HolidayRepositoryOnDB @Inject()(contexts: Contexts)
    extends HolidayRepository {

  /**
    * 期間内の日本の祝日を取得します。
    */
  override def allJapaneseHolidays(start: ZonedDateTime, end: ZonedDateTime)(implicit io: IOContext): Future[List[Holiday]] = {
    import contexts.dbOperations
    // The import above makes dbOperations the implicit execution context this Future runs on. The
    // IOContext is passed to the DAO explicitly.
    Future {
      HolidayDao.findJapaneseHolidays(start, end)(io).map(HolidayRecord.toHoliday)
    }
  }

}
