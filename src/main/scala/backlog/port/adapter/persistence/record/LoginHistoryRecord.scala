/*
 * Maps rows of the login_history table to an immutable Scala value through scalikejdbc. The case
 * class holds one row, with Option for every column except the id and the two timestamps. The
 * companion object names the table and its columns, and its apply overloads read a
 * WrappedResultSet into a record. Callers may pass either a syntax provider or its result name,
 * and both read the same column aliases.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc._
import scalikejdbc.jsr310._

/**
 * Field order matches the entries of columns, and the jsr310 import supplies the ZonedDateTime
 * binding used by created and updated.
 */
case class LoginHistoryRecord
(
  id: Long,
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
)

object LoginHistoryRecord extends SQLSyntaxSupport[LoginHistoryRecord] with Serializable {

  override val tableName = "login_history"

  /**
   * Given explicitly, so scalikejdbc uses this list instead of loading column names from the
   * table's metadata.
   */
  override val columns = Seq("ID", "LOCALE", "LOCAL_NAME", "LOCAL_ADDR", "LOCAL_PORT", "REMOTE_HOST", "REMOTE_ADDR", "REMOTE_PORT", "USER_AGENT", "ACCEPT_LANGUAGE", "ACCEPT_ENCODING", "ACCEPT_CHARSET", "CLIENT_TIMEZONE_OFFSET", "SPACE_ID", "USER_ID", "USER_USER_ID", "USER_LANG", "USER_TIMEZONE", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Delegates to the ResultName overload, so both read the same aliased column labels that this
   * provider produces in a select.
   */
  def apply(lh: SyntaxProvider[LoginHistoryRecord])(rs: WrappedResultSet): LoginHistoryRecord = apply(lh.resultName)(rs)

  /**
   * Option fields come back as None wherever the column is NULL.
   */
  def apply(lh: ResultName[LoginHistoryRecord])(rs: WrappedResultSet): LoginHistoryRecord = new LoginHistoryRecord(
    id = rs.get(lh.id),
    locale = rs.get(lh.locale),
    localName = rs.get(lh.localName),
    localAddr = rs.get(lh.localAddr),
    localPort = rs.get(lh.localPort),
    remoteHost = rs.get(lh.remoteHost),
    remoteAddr = rs.get(lh.remoteAddr),
    remotePort = rs.get(lh.remotePort),
    userAgent = rs.get(lh.userAgent),
    acceptLanguage = rs.get(lh.acceptLanguage),
    acceptEncoding = rs.get(lh.acceptEncoding),
    acceptCharset = rs.get(lh.acceptCharset),
    clientTimezoneOffset = rs.get(lh.clientTimezoneOffset),
    spaceId = rs.get(lh.spaceId),
    userId = rs.get(lh.userId),
    userUserId = rs.get(lh.userUserId),
    userLang = rs.get(lh.userLang),
    userTimezone = rs.get(lh.userTimezone),
    createdUserId = rs.get(lh.createdUserId),
    created = rs.get(lh.created),
    updatedUserId = rs.get(lh.updatedUserId),
    updated = rs.get(lh.updated)
  )
}
