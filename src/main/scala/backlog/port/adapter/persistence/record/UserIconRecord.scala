/*
 * Maps rows of the user_icon table to and from the UserIcon domain model with scalikejdbc. The
 * companion reads a result set into a UserIconRecord by field name. The two converters wrap or
 * unwrap integer user ids in UserId and copy the other fields unchanged.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc._
import scalikejdbc.jsr310._
import backlog.domain.model.space.{UserId, UserIcon}

object UserIconRecord extends SQLSyntaxSupport[UserIconRecord] with Serializable {
  override val tableName = "user_icon"

  /**
   * Declaring the columns here means scalikejdbc does not load them from table metadata.
   */
  override val columns = Seq("USER_ID", "DIRECTORY", "FILE_NAME", "WIDTH", "HEIGHT", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Delegates to the ResultName overload, so aliased reads use the same field mapping.
   */
  def apply(ui: SyntaxProvider[UserIconRecord])(rs: WrappedResultSet): UserIconRecord =
    apply(ui.resultName)(rs)
  /**
   * rs.get takes each value's type from the constructor parameter, and Option fields become None
   * for NULL columns.
   */
  def apply(ui: ResultName[UserIconRecord])(rs: WrappedResultSet): UserIconRecord =
    new UserIconRecord(
      userId = rs.get(ui.field("userId")),
      directory = rs.get(ui.field("directory")),
      fileName = rs.get(ui.field("fileName")),
      width = rs.get(ui.field("width")),
      height = rs.get(ui.field("height")),
      createdUserId = rs.get(ui.field("createdUserId")),
      created = rs.get(ui.field("created")),
      updatedUserId = rs.get(ui.field("updatedUserId")),
      updated = rs.get(ui.field("updated"))
    )

  /**
   * Missing creator or updater ids stay None through map.
   */
  def toUserIcon(record: UserIconRecord): UserIcon =
    new UserIcon(
      userId = UserId(record.userId),
      directory = record.directory,
      fileName = record.fileName,
      width = record.width,
      height = record.height,
      createdUserId = record.createdUserId.map(UserId.apply),
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId.apply),
      updated = record.updated
    )

  def toRecord(userIcon: UserIcon): UserIconRecord =
    new UserIconRecord(
      userId = userIcon.userId.value,
      directory = userIcon.directory,
      fileName = userIcon.fileName,
      width = userIcon.width,
      height = userIcon.height,
      createdUserId = userIcon.createdUserId.map(_.value),
      created = userIcon.created,
      updatedUserId = userIcon.updatedUserId.map(_.value),
      updated = userIcon.updated
    )

}


/**
 * The optional fields default to None, so only userId, directory, fileName, created and updated
 * must be given.
 */
case class UserIconRecord(
  userId: Int,
  directory: String,
  fileName: String,
  width: Option[Int] = None,
  height: Option[Int] = None,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime)
