/*
 * Maps rows of the space_information table to an immutable record and converts between that record
 * and the domain SpaceNotification. The column list and result-name readers let scalikejdbc
 * queries build a record from a WrappedResultSet. The two converters then wrap or unwrap the
 * integer ids and copy content and timestamps unchanged.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.space.SpaceId
import backlog.domain.model.space.SpaceNotification
import backlog.domain.model.space.UserId
import scalikejdbc._
import scalikejdbc.ResultName
import scalikejdbc.SyntaxProvider
import scalikejdbc.WrappedResultSet
import scalikejdbc.jsr310._

object SpaceInformationRecord extends SQLSyntaxSupport[SpaceInformationRecord] {
  override val tableName = "space_information"
  /**
   * The fields read in apply resolve against this explicit list, so any new field needs a matching
   * column name here.
   */
  override val columns   = Seq("SPACE_ID", "CONTENT", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Takes a query alias such as one from syntax("s") and reads through its result names.
   */
  def apply(sid: SyntaxProvider[SpaceInformationRecord])(rs: WrappedResultSet): SpaceInformationRecord =
    apply(sid.resultName)(rs)

  /**
   * The Option fields come back as None when the column is SQL NULL, and the jsr310 import
   * supplies the ZonedDateTime readers.
   */
  def apply(sid: ResultName[SpaceInformationRecord])(rs: WrappedResultSet): SpaceInformationRecord =
    new SpaceInformationRecord(
      spaceId       = rs.get(sid.spaceId),
      content       = rs.get(sid.content),
      createdUserId = rs.get(sid.createdUserId),
      created       = rs.get(sid.created),
      updatedUserId = rs.get(sid.updatedUserId),
      updated       = rs.get(sid.updated)
    )

  def toSpaceNotification(record: SpaceInformationRecord): SpaceNotification = SpaceNotification(
    spaceId       = SpaceId(record.spaceId),
    content       = record.content,
    createdUserId = record.createdUserId.map(UserId(_)),
    created       = record.created,
    updatedUserId = record.updatedUserId.map(UserId(_)),
    updated       = record.updated
  )

  /**
   * Each optional user id is unwrapped only when present, so None stays None.
   */
  def toRecord(record: SpaceNotification): SpaceInformationRecord = SpaceInformationRecord(
    spaceId       = record.spaceId.value,
    content       = record.content,
    createdUserId = record.createdUserId.map(_.value),
    created       = record.created,
    updatedUserId = record.updatedUserId.map(_.value),
    updated       = record.updated
  )
}

// スペース画面で使用するお知らせ内容
case class SpaceInformationRecord(
  spaceId: Int,
  content: Option[String]       = None,
  createdUserId: Option[Int]    = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int]    = None,
  updated: ZonedDateTime
)
