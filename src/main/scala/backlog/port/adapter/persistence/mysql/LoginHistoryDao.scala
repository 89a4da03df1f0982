/*
 * Records and prunes per-user login history rows in the login_history table through scalikejdbc,
 * with each method opening its own session from the IOContext via withDBSession. create inserts
 * one row and returns a record built from its arguments plus the generated key. The query methods
 * fit together for trimming: oldestLoginHistoryUpdatedOfUser finds the updated time of a user's
 * Nth newest row, and destroyOlderThanUpdatedByUser deletes that user's rows strictly older than a
 * given time. countOfUser reports how many rows a user has.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.port.adapter.persistence.record.LoginHistoryRecord
import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.support.IOContext
import scalikejdbc._
import scalikejdbc.jsr310._

object LoginHistoryDao extends DaoOnJDBC {
  /**
   * The lh alias qualifies columns in the select query, while column supplies unaliased names for
   * the insert and delete statements.
   */
  val lh = LoginHistoryRecord.syntax("lh")
  val column = LoginHistoryRecord.column

  /**
   * The inner query sorts the user's rows newest first and keeps `count` of them; the outer MIN
   * picks the oldest of those. For example, updated times 5, 4, 3, 2 with count 3 keep 5, 4, 3 and
   * return 3.
   */
  def oldestLoginHistoryUpdatedOfUser(userId: Int, count: Int)(implicit io: IOContext): Option[ZonedDateTime] = {
    withDBSession(io) { implicit session =>
      sql"""
         SELECT MIN(updated)
         FROM (
         	SELECT updated
         	FROM login_history
         	WHERE user_id= ${userId}
         	ORDER BY updated DESC
         	LIMIT ${count}
         ) AS keep
         """.map(_.dateTime(1)).single.apply()
    }
  }

  /**
   * count(*) with no GROUP BY always yields exactly one row, so the .get on single has a value
   * even for a user with no history.
   */
  def countOfUser(userId: Int)(implicit io: IOContext): Int = {
    withDBSession(io) { implicit session =>
      withSQL {
        select(sqls"count(*)")
          .from(LoginHistoryRecord as lh)
          .where
          .eq(lh.field("userId"), userId)
      }.map(_.int(1)).single.apply().get
    }
  }

  /**
   * Only created and updated are required; every other column defaults to None and is bound as SQL
   * NULL.
   */
  def create(
    locale: Option[String] = None,
    localName: Option[String] = None,
    localAddr: Option[String] = None,
    localPort: Option[Int] = None,
    remoteHost: Option[String] = None,
    remoteAddr: Option[String] = None,
    remotePort: Option[Int] = None,
    userAgent: Option[String] = None,
    acceptLanguage: Option[String] = None,
    acceptEncoding: Option[String] = None,
    acceptCharset: Option[String] = None,
    clientTimezoneOffset: Option[Long] = None,
    spaceId: Option[Long] = None,
    userId: Option[Long] = None,
    userUserId: Option[String] = None,
    userLang: Option[String] = None,
    userTimezone: Option[String] = None,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
  )(implicit io: IOContext): LoginHistoryRecord = {
    withDBSession(io) { implicit session =>
      val generatedKey = withSQL {
        insert.into(LoginHistoryRecord).columns(
          column.field("locale"),
          column.field("localName"),
          column.field("localAddr"),
          column.field("localPort"),
          column.field("remoteHost"),
          column.field("remoteAddr"),
          column.field("remotePort"),
          column.field("userAgent"),
          column.field("acceptLanguage"),
          column.field("acceptEncoding"),
          column.field("acceptCharset"),
          column.field("clientTimezoneOffset"),
          column.field("spaceId"),
          column.field("userId"),
          column.field("userUserId"),
          column.field("userLang"),
          column.field("userTimezone"),
          column.field("createdUserId"),
          column.field("created"),
          column.field("updatedUserId"),
          column.field("updated")
        ).values(
            locale,
            localName,
            localAddr,
            localPort,
            remoteHost,
            remoteAddr,
            remotePort,
            userAgent,
            acceptLanguage,
            acceptEncoding,
            acceptCharset,
            clientTimezoneOffset,
            spaceId,
            userId,
            userUserId,
            userLang,
            userTimezone,
            createdUserId,
            created,
            updatedUserId,
            updated
          )
      }.updateAndReturnGeneratedKey.apply()

      // The record is assembled from the arguments rather than read back from the table, so it
      // only reflects what was passed in.
      LoginHistoryRecord(
        id = generatedKey,
        locale = locale,
        localName = localName,
        localAddr = localAddr,
        localPort = localPort,
        remoteHost = remoteHost,
        remoteAddr = remoteAddr,
        remotePort = remotePort,
        userAgent = userAgent,
        acceptLanguage = acceptLanguage,
        acceptEncoding = acceptEncoding,
        acceptCharset = acceptCharset,
        clientTimezoneOffset = clientTimezoneOffset,
        spaceId = spaceId,
        userId = userId,
        userUserId = userUserId,
        userLang = userLang,
        userTimezone = userTimezone,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }
  }

  /**
   * The comparison is strict, so a row whose updated equals date survives. Given the time from
   * oldestLoginHistoryUpdatedOfUser for n, this keeps the newest n rows plus any rows that tie
   * with the oldest of them.
   */
  def destroyOlderThanUpdatedByUser(userId: Int, date: ZonedDateTime)(implicit io: IOContext): Unit = {
    withDBSession(io) { implicit session =>
      withSQL {
        delete.from(LoginHistoryRecord)
          .where
          .eq(column.field("userId"), userId)
          .and
          // binds the date as a JDBC timestamp
          .lt(column.field("updated"), date)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
            // Going through toInstant binds the absolute moment and drops the zone of the
            // ZonedDateTime.
            ps.setTimestamp(idx, Timestamp.from(v.toInstant))
          })
      }.update.apply()
    }
  }
}
