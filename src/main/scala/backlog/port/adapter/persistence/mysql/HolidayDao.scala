/*
 * Fetches holiday rows dated between start and end inclusive, sorted by date, via a scalikejdbc
 * query run in the session withDBSession opens for io.
 */
package backlog
package port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime
import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record._
import backlog.support.IOContext
import scalikejdbc._

object HolidayDao extends DaoOnJDBC {
  val h = HolidayRecord.syntax("h")

  def findJapaneseHolidays(start: ZonedDateTime, end: ZonedDateTime)(io: IOContext): List[HolidayRecord] = withDBSession(io) { implicit session =>
    withSQL {
      // Each bound is sent as a Timestamp of its instant, so the zone of start and end does not
      // change which rows match.
      select
        .from(HolidayRecord as h)
        .where
        .ge(h.field("date"), start)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant)) })
        .and
        .le(h.field("date"), end)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant)) })
        .orderBy(h.field("date"))
    }.map(HolidayRecord(h.resultName)).list().apply()
  }
}
