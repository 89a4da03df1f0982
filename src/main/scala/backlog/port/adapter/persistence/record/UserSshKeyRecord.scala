/*
 * Maps rows of the user_ssh_key table to immutable records: the companion object supplies table
 * and column names to scalikejdbc queries and reads one result-set row into the case class.
 */
package backlog.port.adapter.persistence.record

import scalikejdbc._
import scalikejdbc.jsr310._

object UserSshKeyRecord extends SQLSyntaxSupport[UserSshKeyRecord] {

  override val tableName = "user_ssh_key"

  /**
   * Listing the columns here stops scalikejdbc from loading them from database metadata.
   */
  override val columns = Seq("ID", "SPACE_ID", "USER_ID", "CONTENT", "FINGERPRINT", "MEMO", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Delegates to the ResultName overload, so both read the same aliased columns.
   */
  def apply(w: SyntaxProvider[UserSshKeyRecord])(rs: WrappedResultSet): UserSshKeyRecord = apply(w.resultName)(rs)
  /**
   * MEMO, CREATED_USER_ID and UPDATED_USER_ID are read as Options; every other column is read as a
   * required value.
   */
  def apply(p: ResultName[UserSshKeyRecord])(rs: WrappedResultSet): UserSshKeyRecord = new UserSshKeyRecord(
    id = rs.int(p.id),
    spaceId = rs.int(p.spaceId),
    userId = rs.int(p.userId),
    content = rs.string(p.content),
    fingerprint = rs.string(p.fingerprint),
    memo = rs.stringOpt(p.memo),
    createdUserId = rs.intOpt(p.createdUserId),
    created = rs.zonedDateTime(p.created),
    updatedUserId = rs.intOpt(p.updatedUserId),
    updated = rs.zonedDateTime(p.updated)
  )

}

case class UserSshKeyRecord(
    id: Int,
    spaceId: Int,
    userId: Int,
    content: String,
    fingerprint: String,
    memo: Option[String],
    createdUserId: Option[Int] = None,
    created: java.time.ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: java.time.ZonedDateTime)
