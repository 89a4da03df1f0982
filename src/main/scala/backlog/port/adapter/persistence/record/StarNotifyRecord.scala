/*
 * Maps rows of the star_notify table to a flat record and converts that record into the domain
 * StarNotify. Queries read rows through the apply extractors, then toStarNotify wraps the raw
 * integer ids in their typed id classes.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId
import backlog.domain.model.star.{StarId, StarNotify, StarNotifyId}
import scalikejdbc._
import scalikejdbc.jsr310._

/**
 * Nullable user and star columns are Options; id and both timestamps must be present.
 */
case class StarNotifyRecord(
    id: Int,
    starId: Option[Int] = None,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime)

object StarNotifyRecord extends SQLSyntaxSupport[StarNotifyRecord] {

  override val tableName = "star_notify"

  /**
   * Declaring the columns here stops SQLSyntaxSupport from loading them from database metadata.
   */
  override val columns = Seq("ID", "STAR_ID", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Uses the alias's result names, so columns from aliased or joined queries are read.
   */
  def apply(w: SyntaxProvider[StarNotifyRecord])(rs: WrappedResultSet): StarNotifyRecord = apply(w.resultName)(rs)
  def apply(sn: ResultName[StarNotifyRecord])(rs: WrappedResultSet): StarNotifyRecord = new StarNotifyRecord(
    id = rs.int(sn.id),
    starId = rs.intOpt(sn.starId),
    createdUserId = rs.intOpt(sn.createdUserId),
    created = rs.zonedDateTime(sn.created),
    updatedUserId = rs.intOpt(sn.updatedUserId),
    updated = rs.zonedDateTime(sn.updated)
  )

  /**
   * Missing ids stay None; starId Some(5) becomes Some(StarId(5)).
   */
  def toStarNotify(record: StarNotifyRecord): StarNotify =
    new StarNotify(
      id = StarNotifyId(record.id),
      starId = record.starId.map(StarId(_)),
      createdUserId = record.createdUserId.map(UserId(_)),
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId(_)),
      updated = record.updated)

}
