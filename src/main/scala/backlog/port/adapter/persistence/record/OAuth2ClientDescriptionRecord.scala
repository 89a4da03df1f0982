package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime
import backlog.domain.model.oatuth2.{OAuth2ClientDescription, OAuth2ClientDescriptionId}
import scalikejdbc._
import scalikejdbc.jsr310._

/**
 * Maps rows of the oauth2_client_description table to this record, and converts between the record
 * and the OAuth2ClientDescription domain entity.
 */
object OAuth2ClientDescriptionRecord extends SQLSyntaxSupport[OAuth2ClientDescriptionRecord] {
  /**
   * Delegates to the ResultName overload through the provider's resultName, so both overloads read
   * the same aliased columns.
   */
  def apply(ocd: SyntaxProvider[OAuth2ClientDescriptionRecord])
    (rs: WrappedResultSet): OAuth2ClientDescriptionRecord =
    apply(ocd.resultName)(rs)
  def apply(ocd: ResultName[OAuth2ClientDescriptionRecord])
    (rs: WrappedResultSet): OAuth2ClientDescriptionRecord =
    // Each camelCase field name resolves to a snake_case entry in columns, for example clientId to
    // client_id; rs.get takes its target type from the constructor parameter, and ZonedDateTime
    // reads depend on the jsr310 import.
    new OAuth2ClientDescriptionRecord(
      id = rs.get(ocd.field("id")),
      clientId = rs.get(ocd.field("clientId")),
      lang = rs.get(ocd.field("lang")),
      name = rs.get(ocd.field("name")),
      description = rs.get(ocd.field("description")),
      siteUri = rs.get(ocd.field("siteUri")),
      created = rs.get(ocd.field("created")),
      updated = rs.get(ocd.field("updated"))
    )
  /**
   * Wraps the raw Int id in OAuth2ClientDescriptionId and copies every other field unchanged.
   */
  def toOAuth2ClientDescription(record: OAuth2ClientDescriptionRecord): OAuth2ClientDescription =
    OAuth2ClientDescription(
      id = OAuth2ClientDescriptionId(record.id),
      clientId = record.clientId,
      lang = record.lang,
      name = record.name,
      description = record.description,
      siteUri = record.siteUri,
      created = record.created,
      updated = record.updated
    )
  /**
   * Inverse of toOAuth2ClientDescription: it unwraps id.value, so a round trip keeps every field.
   */
  def toRecord(entity: OAuth2ClientDescription): OAuth2ClientDescriptionRecord =
    OAuth2ClientDescriptionRecord(
      id = entity.id.value,
      clientId = entity.clientId,
      lang = entity.lang,
      name = entity.name,
      description = entity.description,
      siteUri = entity.siteUri,
      created = entity.created,
      updated = entity.updated
    )
  override val tableName: String = "oauth2_client_description"

  /**
   * Each field lookup in apply must match one of these names after conversion, or scalikejdbc
   * rejects it at runtime.
   */
  override val columns: Seq[String] = Seq(
    "id", "client_id", "lang", "name", "description", "site_uri", "created", "updated")
}

case class OAuth2ClientDescriptionRecord(id: Int,
                                         clientId: String,
                                         lang: String,
                                         name: String,
                                         description: String,
                                         siteUri: String,
                                         created: ZonedDateTime,
                                         updated: ZonedDateTime)
