/*
 * Reads party_user rows into PartyUserRecord values through scalikejdbc and converts those records
 * to and from the domain GroupMember. A row's party id becomes a GroupId and its user ids become
 * UserIds. toRecord reverses the conversion field by field.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.group.{ GroupId, GroupMember }
import backlog.domain.model.space.UserId
import scalikejdbc._
import scalikejdbc.jsr310._

/**
 * Only created and the two user-id audit fields are optional; updated must be present in every
 * row.
 */
case class PartyUserRecord(
    partyId: Int,
    userId: Int,
    createdUserId: Option[Int] = None,
    created: Option[ZonedDateTime],
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
)

object PartyUserRecord extends SQLSyntaxSupport[PartyUserRecord] {

  override val tableName = "party_user"

  override val columns =
    Seq("PARTY_ID", "USER_ID", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  def apply(w: SyntaxProvider[PartyUserRecord])(rs: WrappedResultSet): PartyUserRecord =
    // Delegates with the provider's resultName, so both overloads read the same aliased columns.
    apply(w.resultName)(rs)

  /**
   * A NULL in PARTY_ID, USER_ID or UPDATED is not mapped to None here, unlike the Opt columns.
   */
  def apply(p: ResultName[PartyUserRecord])(rs: WrappedResultSet): PartyUserRecord =
    new PartyUserRecord(
      partyId = rs.int(p.partyId),
      userId = rs.int(p.userId),
      createdUserId = rs.intOpt(p.createdUserId),
      created = rs.zonedDateTimeOpt(p.created),
      updatedUserId = rs.intOpt(p.updatedUserId),
      updated = rs.zonedDateTime(p.updated)
    )

  def toGroupMember(record: PartyUserRecord): GroupMember = new GroupMember(
    GroupId(record.partyId),
    UserId(record.userId),
    record.createdUserId.map(UserId(_)),
    record.created,
    record.updatedUserId.map(UserId(_)),
    record.updated
  )

  def toRecord(entity: GroupMember): PartyUserRecord = new PartyUserRecord(
    entity.groupId.value,
    entity.userId.value,
    entity.createdUserId.map(_.value),
    entity.created,
    entity.updatedUserId.map(_.value),
    entity.updated
  )
}
