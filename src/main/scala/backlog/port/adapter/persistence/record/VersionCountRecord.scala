/*
 * Turns a database row describing a version, plus its four status counts, into a flat record and
 * then into the domain VersionCount. Rows pass through apply, which reads columns by upper-case
 * name, and then through toVersionCount, which converts types. The query must therefore return
 * every named column, including the COUNT_ aliases.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.project.VersionCount
import backlog.domain.model.space.UserId
import scalikejdbc._
import scalikejdbc.jsr310._

object VersionCountRecord {

  /**
   * Nullable columns use the Opt readers, so NULL becomes None; ID, NAME, ARCHIVED and the counts
   * use plain readers.
   */
  def apply(rs: WrappedResultSet): VersionCountRecord = new VersionCountRecord(
    id = rs.int("ID"),
    name = rs.string("NAME"),
    description = rs.stringOpt("DESCRIPTION"),
    startDate = rs.zonedDateTimeOpt("START_DATE"),
    referenceDate = rs.zonedDateTimeOpt("REFERENCE_DATE"),
    displayOrder = rs.intOpt("DISPLAY_ORDER"),
    archived = rs.boolean("ARCHIVED"),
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
   * A NULL description becomes an empty string, so it can't be told from a blank one.
   * REFERENCE_DATE feeds releaseDueDate, and both start and reference times keep only their date
   * in their own zone. Created and updated keep the full ZonedDateTime.
   */
  def toVersionCount(record: VersionCountRecord): VersionCount = new VersionCount(
    versionId = record.id,
    name = record.name,
    description = record.description.getOrElse(""),
    startDate = record.startDate.map(_.toLocalDate),
    releaseDueDate = record.referenceDate.map(_.toLocalDate),
    displayOrder = record.displayOrder,
    archived = record.archived,
    createdUserId = record.createdUserId.map(UserId(_)),
    created = record.created,
    updatedUserId = record.updatedUserId.map(UserId(_)),
    updated = record.updated,
    countOpen = record.countOpen,
    countProgress = record.countProgress,
    countResolved = record.countResolved,
    countClosed = record.countClosed
  )
}

/**
 * Only some optional fields have defaults; created and updated have none, so code that builds a
 * record by hand must pass them.
 */
case class VersionCountRecord(
    id: Int,
    name: String,
    description: Option[String] = None,
    startDate: Option[ZonedDateTime] = None,
    referenceDate: Option[ZonedDateTime] = None,
    displayOrder: Option[Int] = None,
    archived: Boolean,
    createdUserId: Option[Int] = None,
    created: Option[ZonedDateTime],
    updatedUserId: Option[Int] = None,
    updated: Option[ZonedDateTime],
    countOpen: Int,
    countProgress: Int,
    countResolved: Int,
    countClosed: Int
)
