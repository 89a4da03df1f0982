/*
 * Maps rows of the remote_address table to a flat record and converts that record to and from the
 * domain RemoteAddress. The companion's SQLSyntaxSupport settings give scalikejdbc the table and
 * column names, and the apply overloads build a record from a WrappedResultSet. The
 * toRemoteAddress and toRecord methods then move values between database ints and the domain's
 * typed ids.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.space.{RemoteAddress, RemoteAddressId, SpaceId, UserId}
import scalikejdbc.jsr310._
import scalikejdbc._

/**
 * Mirrors one remote_address row; only id, created and updated are non-optional, matching the
 * columns read below without Opt.
 */
case class RemoteAddressRecord(
    id: Int,
    spaceId: Option[Int] = None,
    ipAddress: Option[String] = None,
    mask: Option[String] = None,
    memo: Option[String] = None,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
)

object RemoteAddressRecord extends SQLSyntaxSupport[RemoteAddressRecord] {
  override val tableName            = "remote_address"
  /**
   * Listing the columns here lets scalikejdbc skip reading table metadata, and each ResultName
   * lookup such as spaceId must resolve to an entry such as SPACE_ID.
   */
  override val columns: Seq[String] = Seq("ID", "SPACE_ID", "IP_ADDRESS", "MASK", "MEMO", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  def apply(
      w: SyntaxProvider[RemoteAddressRecord]
  )(rs: WrappedResultSet): RemoteAddressRecord =
    // Reads through the alias's resultName, so it fits rows selected with that same
    // SyntaxProvider.
    apply(w.resultName)(rs)

  def apply(
      ra: ResultName[RemoteAddressRecord]
  )(rs: WrappedResultSet): RemoteAddressRecord =
    new RemoteAddressRecord(
      id = rs.int(ra.id),
      spaceId = rs.intOpt(ra.spaceId),
      ipAddress = rs.stringOpt(ra.ipAddress),
      mask = rs.stringOpt(ra.mask),
      memo = rs.stringOpt(ra.memo),
      createdUserId = rs.intOpt(ra.createdUserId),
      created = rs.zonedDateTime(ra.created),
      updatedUserId = rs.intOpt(ra.updatedUserId),
      updated = rs.zonedDateTime(ra.updated)
    )

  def toRemoteAddress(record: RemoteAddressRecord): RemoteAddress =
    // Wraps each raw int in its id type; a None id stays None.
    new RemoteAddress(
      id = RemoteAddressId(record.id),
      spaceId = record.spaceId.map(SpaceId),
      ipAddress = record.ipAddress,
      mask = record.mask,
      memo = record.memo,
      createdUserId = record.createdUserId.map(UserId),
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId),
      updated = record.updated
    )

  def toRecord(entity: RemoteAddress): RemoteAddressRecord =
    // The inverse of toRemoteAddress: each id is unwrapped with value, and the other fields copy
    // across unchanged.
    new RemoteAddressRecord(
      id = entity.id.value,
      spaceId = entity.spaceId.map(_.value),
      ipAddress = entity.ipAddress,
      mask = entity.mask,
      memo = entity.memo,
      createdUserId = entity.createdUserId.map(_.value),
      created = entity.created,
      updatedUserId = entity.updatedUserId.map(_.value),
      updated = entity.updated
    )
}
