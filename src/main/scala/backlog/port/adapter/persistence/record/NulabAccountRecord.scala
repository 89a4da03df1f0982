/*
 * Maps rows of the nulab_account table to an immutable record and converts between that record and
 * the NulabAccount domain entity. Rows are read through scalikejdbc result names into
 * NulabAccountRecord by apply or opt. toNulabAccount then wraps the raw ints and strings in domain
 * id and role types, and toRecord reverses this for writes. Nullable columns stay as Options in
 * the record, while the entity holds SYNCHRONIZE as a plain Boolean.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.nulabaccount.{NulabAccount, NulabAccountId, NulabAccountRole}
import backlog.domain.model.space.{SpaceId, UserId}

import scalikejdbc._
import scalikejdbc.jsr310._

object NulabAccountRecord extends SQLSyntaxSupport[NulabAccountRecord] {
  override val tableName = "nulab_account"
  /**
   * Column names that SQLSyntaxSupport uses to build aliased select lists and the result names
   * that apply reads back.
   */
  override val columns = Seq(
    "ID",
    "SPACE_ID",
    "USER_ID",
    "SYNCHRONIZE",
    "NULAB_ID",
    "INVITATION_NULAB_ID",
    "UNIQUE_ID",
    "MAIL_ADDRESS",
    "NAME",
    "ROLE",
    "ACCEPTED_INVITATION",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * Delegates to the result-name overload so both entry points share one column mapping.
   */
  def apply(w: SyntaxProvider[NulabAccountRecord])(rs: WrappedResultSet): NulabAccountRecord =
    apply(w.resultName)(rs)

  /**
   * Nullable columns are read with the Opt getters; the other seven columns are read as required
   * values.
   */
  def apply(na: ResultName[NulabAccountRecord])(rs: WrappedResultSet): NulabAccountRecord =
    new NulabAccountRecord(
      id = rs.int(na.id),
      spaceId = rs.int(na.spaceId),
      userId = rs.int(na.userId),
      synchronize = rs.booleanOpt(na.synchronize),
      nulabId = rs.string(na.nulabId),
      invitationNulabId = rs.stringOpt(na.invitationNulabId),
      uniqueId = rs.stringOpt(na.uniqueId),
      mailAddress = rs.stringOpt(na.mailAddress),
      name = rs.stringOpt(na.name),
      role = rs.stringOpt(na.role),
      acceptedInvitation = rs.boolean(na.acceptedInvitation),
      createdUserId = rs.intOpt(na.createdUserId),
      created = rs.zonedDateTime(na.created),
      updatedUserId = rs.intOpt(na.updatedUserId),
      updated = rs.zonedDateTime(na.updated)
    )

  def opt(m: SyntaxProvider[NulabAccountRecord])(rs: WrappedResultSet): Option[NulabAccountRecord] =
    opt(m.resultName)(rs)

  /**
   * Yields None when the aliased ID column is null, as in a left join with no matching account
   * row; otherwise it maps the whole row.
   */
  def opt(na: ResultName[NulabAccountRecord])(rs: WrappedResultSet): Option[NulabAccountRecord] =
    rs.intOpt(na.id).map(_ => apply(na)(rs))

  /**
   * A null SYNCHRONIZE becomes false, so a record with synchronize = None gives an entity with
   * synchronize = false.
   */
  def toNulabAccount(record: NulabAccountRecord): NulabAccount =
    NulabAccount(
      id = NulabAccountId(record.id),
      spaceId = SpaceId(record.spaceId),
      userId = UserId(record.userId),
      synchronize = record.synchronize.getOrElse(false),
      nulabId = record.nulabId,
      invitationNulabId = record.invitationNulabId,
      uniqueId = record.uniqueId,
      mailAddress = record.mailAddress,
      name = record.name,
      role = record.role.map(value => NulabAccountRole(value)),
      acceptedInvitation = record.acceptedInvitation,
      createdUserId = record.createdUserId.map(value => UserId(value)),
      created = record.created,
      updatedUserId = record.updatedUserId.map(value => UserId(value)),
      updated = record.updated
    )

  /**
   * SYNCHRONIZE is always written as Some, so a row read with None and written back holds
   * Some(false).
   */
  def toRecord(entity: NulabAccount): NulabAccountRecord =
    NulabAccountRecord(
      id = entity.id.value,
      spaceId = entity.spaceId.value,
      userId = entity.userId.value,
      synchronize = Some(entity.synchronize),
      nulabId = entity.nulabId,
      invitationNulabId = entity.invitationNulabId,
      uniqueId = entity.uniqueId,
      mailAddress = entity.mailAddress,
      name = entity.name,
      role = entity.role.map(_.value),
      acceptedInvitation = entity.acceptedInvitation,
      createdUserId = entity.createdUserId.map(_.value),
      created = entity.created,
      updatedUserId = entity.updatedUserId.map(_.value),
      updated = entity.updated
    )
}

/**
 * Defaults of None let callers leave out the nullable columns when building a record.
 */
case class NulabAccountRecord(
  id: Int,
  spaceId: Int,
  userId: Int,
  synchronize: Option[Boolean] = None,
  nulabId: String,
  invitationNulabId: Option[String] = None,
  uniqueId: Option[String] = None,
  mailAddress: Option[String] = None,
  name: Option[String] = None,
  role: Option[String] = None,
  acceptedInvitation: Boolean,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
)
