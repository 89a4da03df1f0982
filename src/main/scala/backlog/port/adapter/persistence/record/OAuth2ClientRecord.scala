/*
 * Maps rows of the oauth2_client table to OAuth2ClientRecord values and converts those records to
 * and from the domain OAuth2Client. A query selects through the companion's syntax support, the
 * apply overloads build a record from each result row, and toOAuth2Client lifts it into the domain
 * model. toRecord goes the other way, from domain object back to a flat record.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.oatuth2.{OAuth2Client, OAuth2ClientType}
import backlog.domain.model.space.UserId
import scalikejdbc._
import scalikejdbc.jsr310._

/**
 * Flat row shape: the client type is kept as its Int id and user ids as raw Option[Int], so
 * nullable user columns become None.
 */
case class OAuth2ClientRecord(clientId: String,
                              clientType: Int,
                              clientSecret: String,
                              grantType: String,
                              redirectUri: String,
                              defaultLang: String,
                              iconUrl: String,
                              disabled: Boolean,
                              createdUserId: Option[Int] = None,
                              created: ZonedDateTime,
                              updatedUserId: Option[Int] = None,
                              updated: ZonedDateTime)

object OAuth2ClientRecord extends SQLSyntaxSupport[OAuth2ClientRecord] with Serializable {

  override val tableName = "oauth2_client"
  /**
   * Field names such as clientId are resolved against this list, so a column missing here cannot
   * be selected through the syntax provider.
   */
  override val columns =
    Seq(
      "CLIENT_ID",
      "CLIENT_TYPE",
      "CLIENT_SECRET",
      "GRANT_TYPE",
      "REDIRECT_URI",
      "DEFAULT_LANG",
      "ICON_URL",
      "DISABLED",
      "CREATED_USER_ID",
      "CREATED",
      "UPDATED_USER_ID",
      "UPDATED"
    )

  /**
   * Delegates to the ResultName overload so both entry points read the same aliased columns.
   */
  def apply(w: SyntaxProvider[OAuth2ClientRecord])(rs: WrappedResultSet): OAuth2ClientRecord =
    apply(w.resultName)(rs)
  /**
   * The two user id columns are read with intOpt, so a SQL NULL gives None instead of failing.
   */
  def apply(oc: ResultName[OAuth2ClientRecord])(rs: WrappedResultSet): OAuth2ClientRecord =
    new OAuth2ClientRecord(
      clientId = rs.string(oc.clientId),
      clientType = rs.int(oc.clientType),
      clientSecret = rs.string(oc.clientSecret),
      grantType = rs.string(oc.grantType),
      redirectUri = rs.string(oc.redirectUri),
      defaultLang = rs.string(oc.defaultLang),
      iconUrl = rs.string(oc.iconUrl),
      disabled = rs.boolean(oc.disabled),
      createdUserId = rs.intOpt(oc.createdUserId),
      created = rs.zonedDateTime(oc.created),
      updatedUserId = rs.intOpt(oc.updatedUserId),
      updated = rs.zonedDateTime(oc.updated)
    )

  /**
   * Wraps the raw values in domain types, so for example createdUserId Some(5) becomes
   * Some(UserId(5)).
   */
  def toOAuth2Client(record: OAuth2ClientRecord): OAuth2Client =
    OAuth2Client(
      record.clientId,
      OAuth2ClientType(record.clientType),
      record.clientSecret,
      record.grantType,
      record.redirectUri,
      record.defaultLang,
      record.iconUrl,
      record.disabled,
      record.createdUserId.map(UserId(_)),
      record.created,
      record.updatedUserId.map(UserId(_)),
      record.updated
    )

  /**
   * Reverses toOAuth2Client by taking clientType.id and each UserId's value.
   */
  def toRecord(record: OAuth2Client): OAuth2ClientRecord =
    OAuth2ClientRecord(
      record.clientId,
      record.clientType.id,
      record.clientSecret,
      record.grantType,
      record.redirectUri,
      record.defaultLang,
      record.iconUrl,
      record.disabled,
      record.createdUserId.map(_.value),
      record.created,
      record.updatedUserId.map(_.value),
      record.updated
    )

}
