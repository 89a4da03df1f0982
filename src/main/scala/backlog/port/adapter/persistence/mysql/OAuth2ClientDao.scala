/*
 * Reads, inserts, updates and deletes rows of the OAuth2 client table through scalikejdbc, with
 * the client id as the key. Every method opens its session with withDBSession using the implicit
 * IOContext, builds SQL with the query DSL and runs it inside that session. The lookups share the
 * alias oc and map each row back into an OAuth2ClientRecord through its result names, while the
 * writes use the record's plain column names. create and save return a record built from their
 * inputs rather than reading the row back.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.OAuth2ClientRecord
import backlog.support.IOContext
import scalikejdbc._

object OAuth2ClientDao extends DaoOnJDBC {
  /**
   * Table alias "oc" shared by the lookups and by save; its resultName lets the record factory
   * pick the columns out of the aliased result set.
   */
  val oc = OAuth2ClientRecord.syntax("oc")

  /**
   * single() yields None when no row has this client id and throws if more than one row matches.
   */
  def findByClientId(clientId: String)(implicit io: IOContext): Option[OAuth2ClientRecord] = {
    withDBSession(io) { implicit session =>
      withSQL {
        select.from(OAuth2ClientRecord as oc)
          .where.eq(oc.field("clientId"), clientId)
      }.map(OAuth2ClientRecord(oc.resultName)).single().apply()
    }
  }

  /**
   * Adds an equality test on the disabled flag, so passing false returns the client only while it
   * is not disabled.
   */
  def findByClientId(clientId: String, disabled: Boolean)(implicit io: IOContext): Option[OAuth2ClientRecord] = {
    withDBSession(io) { implicit session =>
      withSQL {
        select.from(OAuth2ClientRecord as oc)
          .where.eq(oc.field("clientId"), clientId).and.eq(oc.field("disabled"), disabled)
      }.map(OAuth2ClientRecord(oc.resultName)).single().apply()
    }
  }

  /**
   * Both the id and the secret must equal the stored values, so a wrong secret gives None just as
   * an unknown id does.
   */
  def find(clientId: String, clientSecret: String)(implicit io: IOContext): Option[OAuth2ClientRecord] = {
    withDBSession(io) { implicit session =>
      withSQL {
        select.from(OAuth2ClientRecord as oc)
          .where.eq(oc.field("clientId"), clientId).and.eq(oc.field("clientSecret"), clientSecret)
      }.map(OAuth2ClientRecord(oc.resultName)).single().apply()
    }
  }

  /**
   * Runs one insert and then builds the returned record from the same arguments, so the result
   * reflects no database defaults or triggers.
   */
  def create(clientId: String, clientType: Int, clientSecret: String,
             grantType: String, redirectUri: String, defaultLang: String,
             iconUrl: String, disabled: Boolean,
             createdUserId: Option[Int] = None, created: ZonedDateTime, updatedUserId: Option[Int] = None,
             updated: ZonedDateTime)(implicit io: IOContext): OAuth2ClientRecord = {
    withDBSession(io) { implicit session =>
      val column = OAuth2ClientRecord.column
      withSQL {
        insert.into(OAuth2ClientRecord).columns(
          column.field("clientId"),
          column.field("clientType"),
          column.field("clientSecret"),
          column.field("grantType"),
          column.field("redirectUri"),
          column.field("defaultLang"),
          column.field("iconUrl"),
          column.field("disabled"),
          column.field("createdUserId"),
          column.field("created"),
          column.field("updatedUserId"),
          column.field("updated")
        ).values(
          clientId,
          clientType,
          clientSecret,
          grantType,
          redirectUri,
          defaultLang,
          iconUrl,
          disabled,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      }.update().apply()

      OAuth2ClientRecord(
        clientId = clientId,
        clientType = clientType,
        clientSecret = clientSecret,
        grantType = grantType,
        redirectUri = redirectUri,
        defaultLang = defaultLang,
        iconUrl = iconUrl,
        disabled = disabled,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }
  }

  def save(record: OAuth2ClientRecord)(implicit io: IOContext): OAuth2ClientRecord = {
    withDBSession(io) { implicit session =>
      val column = OAuth2ClientRecord.column
      withSQL {
        // Overwrites every column except created and createdUserId, matching rows by clientId, so
        // the creation fields keep their stored values.
        update(OAuth2ClientRecord as oc).set(
          column.field("clientId") -> record.clientId,
          column.field("clientType") -> record.clientType,
          column.field("clientSecret") -> record.clientSecret,
          column.field("grantType") -> record.grantType,
          column.field("redirectUri") -> record.redirectUri,
          column.field("defaultLang") -> record.defaultLang,
          column.field("iconUrl") -> record.iconUrl,
          column.field("disabled") -> record.disabled,
          column.field("updatedUserId") -> record.updatedUserId,
          // binds the ZonedDateTime as a SQL timestamp
          column.field("updated").->(record.updated)(ParameterBinderFactory[ZonedDateTime] { (v: ZonedDateTime) =>
            (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant))
          })
        ).where.eq(column.field("clientId"), record.clientId)
      }.update().apply()
      // Returned as given whatever the affected-row count, so a clientId with no stored row still
      // hands back the record.
      record
    }
  }

  /**
   * Deletes the rows with this client id, and raises no error when no row matches.
   */
  def destroy(clientId: String)(implicit io: IOContext): Unit = {
    withDBSession(io) { implicit session =>
      val column = OAuth2ClientRecord.column
      withSQL {
        delete.from(OAuth2ClientRecord).where.eq(column.field("clientId"), clientId)
      }.update().apply()
    }
  }
}
