/*
 * Maps rows of the autologin_user table to an immutable record with ScalikeJDBC, then turns that
 * record into the domain AutoLoginUser by wrapping the raw ints and strings in typed ids.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.space.{AutoLoginUser, AutoLoginUserId, SpaceId, UserId}

import scalikejdbc._
import scalikejdbc.jsr310._

/**
 * The audit user ids are optional because their columns are read with intOpt, so a SQL NULL
 * becomes None rather than zero.
 */
case class AutologinUserRecord(
                                id: String,
                                spaceId: Int,
                                userId: Int,
                                createdUserId: Option[Int] = None,
                                created: ZonedDateTime,
                                updatedUserId: Option[Int] = None,
                                updated: ZonedDateTime
                                )

object AutologinUserRecord extends SQLSyntaxSupport[AutologinUserRecord] {
  override val tableName = "autologin_user"
  /**
   * Listing the columns here means ScalikeJDBC does not read them from the database metadata.
   */
  override val columns = Seq("ID", "SPACE_ID", "USER_ID", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Delegates to the ResultName overload, so both ways of calling it share one row mapping.
   */
  def apply(w: SyntaxProvider[AutologinUserRecord])(rs: WrappedResultSet): AutologinUserRecord = apply(w.resultName)(rs)
  def apply(p: ResultName[AutologinUserRecord])(rs: WrappedResultSet): AutologinUserRecord = new AutologinUserRecord(
    id = rs.string(p.id),
    spaceId = rs.int(p.spaceId),
    userId = rs.int(p.userId),
    createdUserId = rs.intOpt(p.createdUserId),
    created = rs.zonedDateTime(p.created),
    updatedUserId = rs.intOpt(p.updatedUserId),
    updated = rs.zonedDateTime(p.updated)
  )

  /**
   * Optional ids are mapped inside the Option, so None stays None and Some(7) becomes
   * Some(UserId(7)).
   */
  def toAutoLoginUser(record: AutologinUserRecord): AutoLoginUser = {
    new AutoLoginUser(
      AutoLoginUserId(record.id),
      SpaceId(record.spaceId),
      UserId(record.userId),
      record.createdUserId.map(id => UserId(id)),
      record.created,
      record.updatedUserId.map(id => UserId(id)),
      record.updated
    )
  }
}
