/*
 * Maps rows of the holiday table to a flat record and turns that record into the domain Holiday. A
 * query selects with a syntax provider, each row is read by apply, and toHoliday then wraps the
 * raw ids.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.space._
import scalikejdbc.jsr310._
import scalikejdbc.{ResultName, SQLSyntaxSupport, SyntaxProvider, WrappedResultSet, scalikejdbcSQLSyntaxToStringImplicitDef}

object HolidayRecord extends SQLSyntaxSupport[HolidayRecord] {

  override val tableName = "holiday"

  /**
   * Listing the columns here lets scalikejdbc skip reading the table's column metadata from the
   * database.
   */
  override val columns = Seq("ID", "DATE", "NAME", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Delegates to the ResultName overload, so each field is read by its aliased label in the
   * select.
   */
  def apply(h: SyntaxProvider[HolidayRecord])(rs: WrappedResultSet): HolidayRecord = apply(h.resultName)(rs)
  def apply(h: ResultName[HolidayRecord])(rs: WrappedResultSet): HolidayRecord = new HolidayRecord(
    id = rs.get(h.field("id")), date = rs.get(h.field("date")), name = rs.get(h.field("name")),
    createdUserId = rs.get(h.field("createdUserId")), created = rs.get(h.field("created")),
    updatedUserId = rs.get(h.field("updatedUserId")), updated = rs.get(h.field("updated")))

  /**
   * Raw ints become HolidayId and UserId wrappers, and a missing user id stays None.
   */
  def toHoliday(record: HolidayRecord): Holiday = Holiday(
    id = HolidayId(record.id), date = record.date, name = record.name,
    createdUserId = record.createdUserId.map(UserId(_)), created = record.created,
    updatedUserId = record.updatedUserId.map(UserId(_)), updated = record.updated)
}

case class HolidayRecord(id: Int,
                         date: ZonedDateTime,
                         name: String,
                         createdUserId: Option[Int] = None,
                         created: ZonedDateTime,
                         updatedUserId: Option[Int] = None,
                         updated: ZonedDateTime)
