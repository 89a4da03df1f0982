/*
 * Turns a database row with a category's metadata and four issue counts into a flat record, then
 * into the domain CategoryCount. A caller reads rows with apply(WrappedResultSet) first, then
 * converts each result with toCategoryCount.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.project.CategoryCount
import backlog.domain.model.space.UserId
import scalikejdbc._
import scalikejdbc.jsr310._

/**
 * The four counts and the created and updated times have no default value, so code that builds a
 * record directly must pass each of them, even when the time is None.
 */
case class CategoryCountRecord(
  id:            Int,
  name:          String,
  displayOrder:  Option[Int]          = None,
  createdUserId: Option[Int]          = None,
  created:       Option[ZonedDateTime],
  updatedUserId: Option[Int]          = None,
  updated:       Option[ZonedDateTime],
  countOpen:     Int,
  countProgress: Int,
  countResolved: Int,
  countClosed:   Int)

object CategoryCountRecord {
  /**
   * Nullable columns use the Opt readers, so a SQL NULL becomes None rather than a value.
   */
  def apply(rs: WrappedResultSet): CategoryCountRecord = CategoryCountRecord(
    id = rs.int("ID"),
    name = rs.string("NAME"),
    displayOrder = rs.intOpt("DISPLAY_ORDER"),
    createdUserId = rs.intOpt("CREATED_USER_ID"),
    created = rs.zonedDateTimeOpt("CREATED"),
    updatedUserId = rs.intOpt("UPDATED_USER_ID"),
    updated = rs.zonedDateTimeOpt("UPDATED"),
    countOpen = rs.int("COUNT_OPEN"),
    countProgress = rs.int("COUNT_PROGRESS"),
    countResolved = rs.int("COUNT_RESOLVED"),
    countClosed = rs.int("COUNT_CLOSED")
  )

  /**
   * User ids are wrapped in UserId only when present, so a None stays None, and the other fields
   * pass through unchanged in constructor order.
   */
  def toCategoryCount(record: CategoryCountRecord): CategoryCount = new CategoryCount(
    record.id,
    record.name,
    record.displayOrder,
    record.createdUserId.map(UserId(_)),
    record.created,
    record.updatedUserId.map(UserId(_)),
    record.updated,
    record.countOpen,
    record.countProgress,
    record.countResolved,
    record.countClosed
  )
}
