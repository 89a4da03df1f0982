/*
 * Maps rows of the user_profile table to and from the domain UserProfile using ScalikeJDBC. A
 * query's SyntaxProvider or ResultName feeds the apply readers, which build a UserProfileRecord
 * from a result row. toUserProfile and toRecord then convert between that flat record and the
 * entity, wrapping or unwrapping UserId.
 */
package backlog.port.adapter.persistence.record

import backlog.domain.model.space.{ UserId, UserProfile }
import scalikejdbc._, jsr310._
import java.time.ZonedDateTime

object UserProfileRecord extends SQLSyntaxSupport[UserProfileRecord] {
  override val tableName = "user_profile"
  override val columns = Seq("USER_ID", "SEX", "LOCATION", "BIOGRAPHY", "URLS", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  def apply(w: SyntaxProvider[UserProfileRecord])(rs: WrappedResultSet): UserProfileRecord = apply(w.resultName)(rs)
  /**
   * userId, created and updated use non-optional getters; the other columns are read as Option, so
   * SQL NULL becomes None.
   */
  def apply(up: ResultName[UserProfileRecord])(rs: WrappedResultSet): UserProfileRecord = new UserProfileRecord(
    userId = rs.int(up.field("userId")),
    sex = rs.booleanOpt(up.field("sex")),
    location = rs.stringOpt(up.field("location")),
    biography = rs.stringOpt(up.field("biography")),
    urls = rs.stringOpt(up.field("urls")),
    createdUserId = rs.intOpt(up.field("createdUserId")),
    created = rs.zonedDateTime(up.field("created")),
    updatedUserId = rs.intOpt(up.field("updatedUserId")),
    updated = rs.zonedDateTime(up.field("updated"))
  )

  /**
   * Arguments are positional, so their order must match UserProfile's parameter order.
   */
  def toUserProfile(record: UserProfileRecord): UserProfile = UserProfile(
    UserId(record.userId),
    record.sex,
    record.location,
    record.biography,
    record.urls,
    record.createdUserId.map(UserId(_)),
    record.created,
    record.updatedUserId.map(UserId(_)),
    record.updated
  )

  /**
   * Mirrors toUserProfile; .value unwraps each UserId, including the optional creator and updater
   * ids.
   */
  def toRecord(entity: UserProfile): UserProfileRecord = UserProfileRecord(
    entity.userId.value,
    entity.sex,
    entity.location,
    entity.biography,
    entity.urls,
    entity.createdUserId.map(_.value),
    entity.created,
    entity.updatedUserId.map(_.value),
    entity.updated
  )
}

/**
 * Optional columns default to None, but created and updated have no defaults and must always be
 * supplied.
 */
case class UserProfileRecord(
  userId: Int,
  sex: Option[Boolean] = None,
  location: Option[String] = None,
  biography: Option[String] = None,
  urls: Option[String] = None,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
) {}
