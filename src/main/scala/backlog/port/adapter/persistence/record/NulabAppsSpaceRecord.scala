/*
 * Maps rows of the nulab_apps_space table to a flat record through scalikejdbc and converts
 * between that record and the NulabAppsSpace domain entity. Rows are read through a SyntaxProvider
 * or ResultName, so column names follow the alias the query used. opt builds on apply for rows
 * whose id may be null. toNulabAppsSpace and toRecord wrap and unwrap the id types and pass the
 * other fields through unchanged.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.nulabapps.{ NulabAppsSpace, NulabAppsSpaceId }
import backlog.domain.model.space.{ UserId, SpaceId }
import scalikejdbc._

/**
 * Holds ids as raw Ints; the two user ids are Options because apply reads them with intOpt, so
 * their columns may hold null.
 */
case class NulabAppsSpaceRecord(
    id: Int,
    backlogSpaceId: Int,
    spaceKey: String,
    name: String,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
)

object NulabAppsSpaceRecord extends SQLSyntaxSupport[NulabAppsSpaceRecord] {

  import eu.timepit.refined.auto._
  import scalikejdbc.jsr310._

  override val tableName: String = "nulab_apps_space"

  /**
   * Listing the columns here means scalikejdbc does not have to look them up from database
   * metadata.
   */
  override val columns: Seq[String] = Seq(
    "ID",
    "BACKLOG_SPACE_ID",
    "SPACE_KEY",
    "NAME",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  def apply(w: SyntaxProvider[NulabAppsSpaceRecord])(rs: WrappedResultSet): NulabAppsSpaceRecord =
    apply(w.resultName)(rs)
  /**
   * Each field is read by its aliased result name, so this reader works whatever alias the query
   * gave the table.
   */
  def apply(na: ResultName[NulabAppsSpaceRecord])(rs: WrappedResultSet): NulabAppsSpaceRecord = new NulabAppsSpaceRecord(
    id = rs.int(na.field("id")),
    backlogSpaceId = rs.int(na.field("backlogSpaceId")),
    spaceKey = rs.string(na.field("spaceKey")),
    name = rs.string(na.field("name")),
    createdUserId = rs.intOpt(na.field("createdUserId")),
    created = rs.zonedDateTime(na.field("created")),
    updatedUserId = rs.intOpt(na.field("updatedUserId")),
    updated = rs.zonedDateTime(na.field("updated"))
  )

  def opt(m: SyntaxProvider[NulabAppsSpaceRecord])(rs: WrappedResultSet): Option[NulabAppsSpaceRecord] =
    opt(m.resultName)(rs)
  // None when the id column is null, e.g. for an unmatched outer join row
  def opt(nas: ResultName[NulabAppsSpaceRecord])(
      rs: WrappedResultSet): Option[NulabAppsSpaceRecord] =
    // The id value only decides whether a row is present; apply then reads the whole row again.
    rs.intOpt(nas.field("id")).map(_ => apply(nas)(rs))

  def toNulabAppsSpace(record: NulabAppsSpaceRecord): NulabAppsSpace = NulabAppsSpace(
    id = NulabAppsSpaceId(record.id),
    backlogSpaceId = SpaceId(record.backlogSpaceId),
    spaceKey = record.spaceKey,
    name = record.name,
    createdUserId = record.createdUserId.map(UserId(_)),
    created = record.created,
    updatedUserId = record.updatedUserId.map(UserId(_)),
    updated = record.updated
  )

  /**
   * Inverse of toNulabAppsSpace: unwraps each id type with value.
   */
  def toRecord(entity: NulabAppsSpace): NulabAppsSpaceRecord = NulabAppsSpaceRecord(
    id = entity.id.value,
    backlogSpaceId = entity.backlogSpaceId.value,
    spaceKey = entity.spaceKey,
    name = entity.name,
    createdUserId = entity.createdUserId.map(_.value),
    created = entity.created,
    updatedUserId = entity.updatedUserId.map(_.value),
    updated = entity.updated
  )
}
