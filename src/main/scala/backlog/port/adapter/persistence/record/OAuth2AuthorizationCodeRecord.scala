/*
 * Maps rows of the oauth2_authorization_code table to an immutable record and converts that record
 * to and from the domain OAuth2AuthorizationCode. The companion uses ScalikeJDBC's
 * SQLSyntaxSupport: the declared columns fix the table shape, and apply reads one row through a
 * query alias. toOAuth2AuthorizationCode wraps the raw ints and strings in UserId and
 * OAuth2ClientId, and toRecord unwraps them again through value.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime
import scalikejdbc._
import scalikejdbc.jsr310._
import backlog.domain.model.space.UserId
import backlog.domain.model.oatuth2.{ OAuth2AuthorizationCode, OAuth2ClientId }

object OAuth2AuthorizationCodeRecord extends SQLSyntaxSupport[OAuth2AuthorizationCodeRecord] {
  override val tableName = "oauth2_authorization_code"
  /**
   * Each oac.field name read below must resolve to a column listed here, so a new field needs its
   * column added as well.
   */
  override val columns   = Seq(
    "CODE",
    "USER_ID",
    "OAUTH2_CLIENT_ID",
    "STATE",
    "REDIRECT_URI",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * Delegates to the ResultName overload, so a query built with this alias can map rows directly.
   */
  def apply(w: SyntaxProvider[OAuth2AuthorizationCodeRecord])(rs: WrappedResultSet): OAuth2AuthorizationCodeRecord =
    apply(w.resultName)(rs)
  /**
   * Nullable columns use stringOpt and intOpt, which give None for SQL NULL; the timestamps are
   * read through the jsr310 import.
   */
  def apply(oac: ResultName[OAuth2AuthorizationCodeRecord])(rs: WrappedResultSet): OAuth2AuthorizationCodeRecord =
    new OAuth2AuthorizationCodeRecord(
      code = rs.string(oac.field("code")),
      userId = rs.int(oac.field("userId")),
      oauth2ClientId = rs.string(oac.field("oauth2ClientId")),
      state = rs.stringOpt(oac.field("state")),
      redirectUri = rs.stringOpt(oac.field("redirectUri")),
      createdUserId = rs.intOpt(oac.field("createdUserId")),
      created = rs.zonedDateTime(oac.field("created")),
      updatedUserId = rs.intOpt(oac.field("updatedUserId")),
      updated = rs.zonedDateTime(oac.field("updated"))
    )

  /**
   * Optional ids map inside the Option, so None stays None and Some(5) becomes Some(UserId(5)).
   */
  def toOAuth2AuthorizationCode(record: OAuth2AuthorizationCodeRecord): OAuth2AuthorizationCode = {
    new OAuth2AuthorizationCode(
      code = record.code,
      userId = UserId(record.userId),
      oauth2ClientId = OAuth2ClientId(record.oauth2ClientId),
      state = record.state,
      redirectUri = record.redirectUri,
      createdUserId = record.createdUserId.map(v => UserId(v)),
      created = record.created,
      updatedUserId = record.updatedUserId.map(v => UserId(v)),
      updated = record.updated
    )
  }

  /**
   * Inverse of toOAuth2AuthorizationCode; it produces the record shape that is stored in the
   * table.
   */
  def toRecord(record: OAuth2AuthorizationCode) =
    new OAuth2AuthorizationCodeRecord(
      code = record.code,
      userId = record.userId.value,
      oauth2ClientId = record.oauth2ClientId.value,
      state = record.state,
      redirectUri = record.redirectUri,
      createdUserId = record.createdUserId.map(_.value),
      created = record.created,
      updatedUserId = record.updatedUserId.map(_.value),
      updated = record.updated
    )
}

case class OAuth2AuthorizationCodeRecord(
    code:           String,
    userId:         Int,
    oauth2ClientId: String,
    state:          Option[String]    = None,
    redirectUri:    Option[String]    = None,
    createdUserId:  Option[Int]       = None,
    created:        ZonedDateTime,
    updatedUserId:  Option[Int]       = None,
    updated:        ZonedDateTime) {}
