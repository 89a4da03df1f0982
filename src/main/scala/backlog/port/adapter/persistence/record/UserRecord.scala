/*
 * Turns rows of the users table, optionally joined with a Nulab account row, into UserRecord
 * values, and converts those records to and from the domain User. Row reading enters through the
 * SyntaxProvider apply, which hands off to the ResultName apply; that overload reads each column
 * by its result alias and builds the nested account from the same row. toUser and toRecord wrap
 * and unwrap the id, role and language value types.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc._
import scalikejdbc.jsr310._

/**
 * Flat mirror of one user row: Option fields hold nullable columns, while nulabAccount is not a
 * users column and is filled from a joined row.
 */
case class UserRecord(id: Int,
                       spaceId: Int,
                       userId: String,
                       mailAddress: String,
                       password: Option[String] = None,
                       name: String,
                       roleType: Int,
                       icon: Option[String] = None,
                       lang: Option[String] = None,
                       timezone: Option[String] = None,
                       lastLoginTime: Option[ZonedDateTime] = None,
                       disabled: Int,
                       nulabAccount: Option[NulabAccountRecord] = None,
                       createdUserId: Option[Int] = None,
                       created: ZonedDateTime,
                       updatedUserId: Option[Int] = None,
                       updated: ZonedDateTime)

object UserRecord extends SQLSyntaxSupport[UserRecord] {

  override val tableName = "users"
  /**
   * Listing the columns here stops SQLSyntaxSupport from loading them from table metadata.
   * nulabAccount has no entry because its data comes from the joined table.
   */
  override val columns: Seq[String] = Seq(
    "ID",
    "SPACE_ID",
    "USER_ID",
    "MAIL_ADDRESS",
    "PASSWORD",
    "NAME",
    "ROLE_TYPE",
    "ICON",
    "LANG",
    "TIMEZONE",
    "LAST_LOGIN_TIME",
    "DISABLED",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  def apply(u: SyntaxProvider[UserRecord], na: SyntaxProvider[NulabAccountRecord])
           (rs: WrappedResultSet): UserRecord =
    // Passes both result aliases on, so row reading works the same whether callers hold a
    // SyntaxProvider or a ResultName.
    apply(u.resultName, na.resultName)(rs)

  /**
   * Required fields use int, string and zonedDateTime, and nullable ones use the Opt readers,
   * which give None for SQL NULL. NulabAccountRecord.opt reads the account from the same row and
   * decides whether one is present.
   */
  def apply(u: ResultName[UserRecord], na: ResultName[NulabAccountRecord])
           (rs: WrappedResultSet): UserRecord = new UserRecord(
    id = rs.int(u.id),
    spaceId = rs.int(u.spaceId),
    userId = rs.string(u.userId),
    mailAddress = rs.string(u.mailAddress),
    password = rs.stringOpt(u.password),
    name = rs.string(u.name),
    roleType = rs.int(u.roleType),
    icon = rs.stringOpt(u.icon),
    lang = rs.stringOpt(u.lang),
    timezone = rs.stringOpt(u.timezone),
    lastLoginTime = rs.zonedDateTimeOpt(u.lastLoginTime),
    disabled = rs.int(u.disabled),
    nulabAccount = NulabAccountRecord.opt(na)(rs),
    createdUserId = rs.intOpt(u.createdUserId),
    created = rs.zonedDateTime(u.created),
    updatedUserId = rs.intOpt(u.updatedUserId),
    updated = rs.zonedDateTime(u.updated)
  )

  /**
   * Wraps the raw ints in domain types and passes disabled through as an Int. For example,
   * roleType 2 and createdUserId Some(5) become Role(2) and Some(UserId(5)).
   */
  def toUser(record: UserRecord): backlog.domain.model.space.User =
    backlog.domain.model.space.User(
      id = backlog.domain.model.space.UserId(record.id),
      spaceId = backlog.domain.model.space.SpaceId(record.spaceId),
      userId = record.userId,
      mailAddress = record.mailAddress,
      password = record.password,
      name = record.name,
      role = backlog.domain.model.space.Role(record.roleType),
      icon = record.icon,
      lang = record.lang.map(backlog.domain.model.space.Language(_)),
      timezone = record.timezone,
      lastLoginTime = record.lastLoginTime,
      disabled = record.disabled,
      nulabAccount = record.nulabAccount.map(NulabAccountRecord.toNulabAccount),
      createdUserId = record.createdUserId.map(backlog.domain.model.space.UserId(_)),
      created = record.created,
      updatedUserId = record.updatedUserId.map(backlog.domain.model.space.UserId(_)),
      updated = record.updated
    )

  /**
   * Works the other way from toUser, reading .value from each wrapper, and converts the account
   * with NulabAccountRecord.toRecord.
   */
  def toRecord(record: backlog.domain.model.space.User): UserRecord = new UserRecord(
    id = record.id.value,
    spaceId = record.spaceId.value,
    userId = record.userId,
    mailAddress = record.mailAddress,
    password = record.password,
    name = record.name,
    roleType = record.role.value,
    icon = record.icon,
    lang = record.lang.map(_.value),
    timezone = record.timezone,
    lastLoginTime = record.lastLoginTime,
    disabled = record.disabled,
    nulabAccount = record.nulabAccount.map(NulabAccountRecord.toRecord),
    createdUserId = record.createdUserId.map(_.value),
    created = record.created,
    updatedUserId = record.updatedUserId.map(_.value),
    updated = record.updated
  )
}
