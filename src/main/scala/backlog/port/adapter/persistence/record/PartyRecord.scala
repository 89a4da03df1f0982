/*
 * Maps rows of the party table to and from the domain Group. A row is read into PartyRecord
 * through scalikejdbc result names. toGroup joins that record with a member list the caller loads
 * separately. toRecord goes the other way and drops the members, since this table has no column
 * for them.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.group.{Group, GroupId, GroupMember}
import backlog.domain.model.space.{SpaceId, UserId}
import scalikejdbc.{ResultName, SQLSyntaxSupport, SyntaxProvider, WrappedResultSet}
import scalikejdbc.jsr310._

/**
 * Nullable columns are Options; only id, spaceId and updated are read as required values.
 */
case class PartyRecord(id: Int,
                       spaceId: Int,
                       nulabAppsGroupKey: Option[String],
                       name: Option[String],
                       displayOrder: Option[Int],
                       createdUserId: Option[Int],
                       created: Option[ZonedDateTime],
                       updatedUserId: Option[Int],
                       updated: ZonedDateTime)

object PartyRecord extends SQLSyntaxSupport[PartyRecord] {

  override val tableName = "party"
  /**
   * Listing the columns spares scalikejdbc from reading table metadata. The camelCase names passed
   * to p.field below map onto these upper-case snake-case columns.
   */
  override val columns: Seq[String] = Seq("ID", "SPACE_ID", "NULAB_APPS_GROUP_KEY", "NAME", "DISPLAY_ORDER", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Delegates to the ResultName overload, so aliased queries decode rows the same way.
   */
  def apply(w: SyntaxProvider[PartyRecord])(rs: WrappedResultSet): PartyRecord = apply(w.resultName)(rs)

  def apply(p: ResultName[PartyRecord])(rs: WrappedResultSet): PartyRecord = new PartyRecord(
    id = rs.int(p.field("id")),
    spaceId = rs.int(p.field("spaceId")),
    name = rs.stringOpt(p.field("name")),
    nulabAppsGroupKey = rs.stringOpt(p.field("nulabAppsGroupKey")),
    displayOrder = rs.intOpt(p.field("displayOrder")),
    createdUserId = rs.intOpt(p.field("createdUserId")),
    created = rs.zonedDateTimeOpt(p.field("created")),
    updatedUserId = rs.intOpt(p.field("updatedUserId")),
    updated = rs.zonedDateTime(p.field("updated"))
  )

  /**
   * A null NAME throws IllegalStateException, with no message, instead of building a nameless
   * Group.
   */
  def toGroup(record: PartyRecord, members: List[GroupMember]): Group = Group(
    id = GroupId(record.id),
    spaceId = SpaceId(record.spaceId),
    nulabAppsGroupKey = record.nulabAppsGroupKey,
    name = record.name.getOrElse(throw new IllegalStateException()),
    displayOrder = record.displayOrder,
    members = members,
    createdUserId = record.createdUserId.map(UserId(_)),
    created = record.created,
    updatedUserId = record.updatedUserId.map(UserId(_)),
    updated = record.updated
  )

  /**
   * The name is always wrapped in Some, so the record it returns passes toGroup's name check.
   */
  def toRecord(entity: Group): PartyRecord = PartyRecord(
    id = entity.id.value,
    spaceId = entity.spaceId.value,
    nulabAppsGroupKey = entity.nulabAppsGroupKey,
    name = Some(entity.name),
    displayOrder = entity.displayOrder,
    createdUserId = entity.createdUserId.map(_.value),
    created = entity.created,
    updatedUserId = entity.updatedUserId.map(_.value),
    updated = entity.updated
  )
}
