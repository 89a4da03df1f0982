/*
 * Maps rows of the user_original_data table to a case class and converts between that row form and
 * the domain UserOriginalData, wrapping and unwrapping raw Int ids as UserId. The companion reads
 * rows through scalikejdbc's SQLSyntaxSupport, whose syntax provider gives aliased column names
 * that the apply overloads resolve. The two converters mirror each other field by field.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.space.{UserId, UserOriginalData}
import scalikejdbc._
import scalikejdbc.jsr310._

/**
 * Optional columns map to Option so SQL NULL becomes None; created and updated have no default and
 * must always be supplied.
 */
case class UserOriginalDataRecord(userId: Int,
                                  mailAddress: String,
                                  name: String,
                                  icon: Option[String] = None,
                                  createdUserId: Option[Int] = None,
                                  created: ZonedDateTime,
                                  updatedUserId: Option[Int] = None,
                                  updated: ZonedDateTime)

object UserOriginalDataRecord extends SQLSyntaxSupport[UserOriginalDataRecord] {

  override val tableName = "user_original_data"

  /**
   * With an explicit column list scalikejdbc does not load columns from database metadata, so a
   * field added to the case class needs its column here too.
   */
  override val columns = Seq("USER_ID", "MAIL_ADDRESS", "NAME", "ICON", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Delegates to the ResultName overload, so both entry points read the same aliased columns.
   */
  def apply(uod: SyntaxProvider[UserOriginalDataRecord])(rs: WrappedResultSet): UserOriginalDataRecord = apply(uod.resultName)(rs)

  def apply(uod: ResultName[UserOriginalDataRecord])(rs: WrappedResultSet): UserOriginalDataRecord =
    UserOriginalDataRecord(
      userId = rs.get(uod.field("userId")),
      mailAddress = rs.get(uod.field("mailAddress")),
      name = rs.get(uod.field("name")),
      icon = rs.get(uod.field("icon")),
      createdUserId = rs.get(uod.field("createdUserId")),
      created = rs.get(uod.field("created")),
      updatedUserId = rs.get(uod.field("updatedUserId")),
      updated = rs.get(uod.field("updated"))
    )

  def toUserOriginalData(record: UserOriginalDataRecord): UserOriginalData =
    UserOriginalData(
      userId = UserId(record.userId),
      mailAddress = record.mailAddress,
      name = record.name,
      icon = record.icon,
      createdUserId = record.createdUserId.map(UserId(_)),
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId(_)),
      updated = record.updated
    )

  def toRecord(entity: UserOriginalData): UserOriginalDataRecord =
    UserOriginalDataRecord(
      userId = entity.userId.value,
      mailAddress = entity.mailAddress,
      name = entity.name,
      icon = entity.icon,
      createdUserId = entity.createdUserId.map(_.value),
      created = entity.created,
      updatedUserId = entity.updatedUserId.map(_.value),
      updated = entity.updated
    )
}
