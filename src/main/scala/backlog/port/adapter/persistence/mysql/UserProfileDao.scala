/*
 * Reads, inserts and updates user profile rows with scalikejdbc, always locating a row by its
 * userId column. Each method runs inside withDBSession, which takes the IOContext and supplies the
 * implicit session the SQL needs. The select methods map columns through the shared "up" alias.
 * The insert and update return a record built from their inputs rather than re-reading the row.
 */
package backlog
package port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.support.IOContext
import backlog.port.adapter.persistence.record.UserProfileRecord
import _root_.scalikejdbc._

object UserProfileDao extends DaoOnJDBC {

  /**
   * The one alias serves both the select queries and the update, so its result names must match
   * what UserProfileRecord's mapper expects.
   */
  val up = UserProfileRecord.syntax("up")

  /**
   * Matches the given id against userId, as findByUserId does; single() yields None for no row and
   * throws if several rows match.
   */
  def find(id: Int)(implicit io: IOContext): Option[UserProfileRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(UserProfileRecord as up)
        .where
        .eq(up.field("userId"), id)
    }.map(UserProfileRecord(up.resultName)).single().apply()
  }

  def findByUserId(userId: Int)(implicit io: IOContext): Option[UserProfileRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(UserProfileRecord as up)
        .where
        .eq(up.field("userId"), userId)
    }.map(UserProfileRecord(up.resultName)).single().apply()
  }

  def create(
    userId: Int,
    sex: Option[Boolean] = None,
    location: Option[String] = None,
    biography: Option[String] = None,
    urls: Option[String] = None,
    starId: Option[Int] = None,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
  )(implicit io: IOContext): UserProfileRecord = withDBSession(io) { implicit session =>
    withSQL {
      // Insert uses unaliased column names, since an INSERT has no table alias.
      val c = UserProfileRecord.column
      insert.into(UserProfileRecord).columns(
        c.field("userId"),
        c.field("sex"),
        c.field("location"),
        c.field("biography"),
        c.field("urls"),
        c.field("createdUserId"),
        c.field("created"),
        c.field("updatedUserId"),
        c.field("updated")
      ).values(
          userId,
          sex,
          location,
          biography,
          urls,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.update().apply()

    UserProfileRecord(
      userId = userId,
      sex = sex,
      location = location,
      biography = biography,
      urls = urls,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated
    )
  }

  def save(record: UserProfileRecord)(implicit io: IOContext): UserProfileRecord = withDBSession(io) { implicit session =>
    withSQL {
      val c = UserProfileRecord.column
      // The update count is discarded, so a userId with no row still returns the record unchanged
      // and raises no error.
      update(UserProfileRecord as up).set(
        c.field("userId") -> record.userId,
        c.field("sex") -> record.sex,
        c.field("location") -> record.location,
        c.field("biography") -> record.biography,
        c.field("urls") -> record.urls,
        c.field("updatedUserId") -> record.updatedUserId,
        // binds the ZonedDateTime as a SQL timestamp
        c.field("updated").->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
          // Converting through the Instant keeps the exact moment but drops the zone, so reading
          // it back may give a different offset.
          ps.setTimestamp(idx, Timestamp.from(v.toInstant))
        })
      ).where.eq(c.field("userId"), record.userId)
    }.update().apply()

    record
  }
}
