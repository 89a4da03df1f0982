/*
 * Maps rows of the oauth2_access_token table to and from the OAuth2AccessToken domain entity. The
 * case class mirrors one row with plain Int and String ids. The companion reads a row from a
 * WrappedResultSet through a scalikejdbc result name. It also converts between the record and the
 * entity in both directions, wrapping or unwrapping the typed ids.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.oatuth2.{OAuth2AccessToken, OAuth2ClientId}
import backlog.domain.model.space.UserId
import scalikejdbc._
import scalikejdbc.jsr310._

/**
 * The created and updated user ids are Options because those columns are nullable, and they
 * default to None so callers may leave them out.
 */
case class OAuth2AccessTokenRecord(userId: Int,
                                   oauth2ClientId: String,
                                   accessToken: String,
                                   refreshToken: String,
                                   createdUserId: Option[Int] = None,
                                   created: ZonedDateTime,
                                   updatedUserId: Option[Int] = None,
                                   updated: ZonedDateTime)

object OAuth2AccessTokenRecord extends SQLSyntaxSupport[OAuth2AccessTokenRecord] {
  override val tableName = "oauth2_access_token"
  /**
   * An explicit column list keeps scalikejdbc from reading columns out of table metadata, so each
   * field named in apply must match one of these.
   */
  override val columns =
    Seq("USER_ID",
        "OAUTH2_CLIENT_ID",
        "ACCESS_TOKEN",
        "REFRESH_TOKEN",
        "CREATED_USER_ID",
        "CREATED",
        "UPDATED_USER_ID",
        "UPDATED")

  /**
   * Overload for a SyntaxProvider alias, which only takes its resultName and delegates to the
   * reader below.
   */
  def apply(w: SyntaxProvider[OAuth2AccessTokenRecord])(
      rs: WrappedResultSet): OAuth2AccessTokenRecord = apply(w.resultName)(rs)

  def apply(oat: ResultName[OAuth2AccessTokenRecord])(
      rs: WrappedResultSet): OAuth2AccessTokenRecord =
    // intOpt turns a SQL NULL in the audit user id columns into None.
    new OAuth2AccessTokenRecord(
      userId = rs.int(oat.field("userId")),
      oauth2ClientId = rs.string(oat.field("oauth2ClientId")),
      accessToken = rs.string(oat.field("accessToken")),
      refreshToken = rs.string(oat.field("refreshToken")),
      createdUserId = rs.intOpt(oat.field("createdUserId")),
      created = rs.zonedDateTime(oat.field("created")),
      updatedUserId = rs.intOpt(oat.field("updatedUserId")),
      updated = rs.zonedDateTime(oat.field("updated"))
    )

  /**
   * Wraps the raw ids in UserId and OAuth2ClientId, and toRecord below reverses this by taking
   * each value.
   */
  def toOAuth2AccessToken(record: OAuth2AccessTokenRecord): OAuth2AccessToken =
    OAuth2AccessToken(
      userId = UserId(record.userId),
      oauth2ClientId = OAuth2ClientId(record.oauth2ClientId),
      accessToken = record.accessToken,
      refreshToken = record.refreshToken,
      createdUserId = record.createdUserId.map(UserId(_)),
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId(_)),
      updated = record.updated
    )

  def toRecord(entity: OAuth2AccessToken): OAuth2AccessTokenRecord =
    OAuth2AccessTokenRecord(
      userId = entity.userId.value,
      oauth2ClientId = entity.oauth2ClientId.value,
      accessToken = entity.accessToken,
      refreshToken = entity.refreshToken,
      createdUserId = entity.createdUserId.map(_.value),
      created = entity.created,
      updatedUserId = entity.updatedUserId.map(_.value),
      updated = entity.updated
    )
}
