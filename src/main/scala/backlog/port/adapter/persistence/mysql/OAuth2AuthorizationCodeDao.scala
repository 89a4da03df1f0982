/*
 * Stores and looks up OAuth2 authorization codes with scalikejdbc, running each query inside a
 * session that withDBSession opens from the implicit IOContext. Lookup and deletion go by the code
 * string, and a second deletion removes rows by user id.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.OAuth2AuthorizationCodeRecord
import backlog.support.IOContext
import scalikejdbc._

object OAuth2AuthorizationCodeDao extends DaoOnJDBC {
  /**
   * The "oac" alias qualifies column names in the select and maps result columns back into
   * records.
   */
  val oac = OAuth2AuthorizationCodeRecord.syntax("oac")

  def findByCode(code: String)(implicit io: IOContext): Option[OAuth2AuthorizationCodeRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select.from(OAuth2AuthorizationCodeRecord as oac)
          .where.eq(oac.field("code"), code)
      }.map(OAuth2AuthorizationCodeRecord(oac.resultName)).single.apply()
    }

  def create(code: String, userId: Int, oauth2ClientId: String, state: Option[String], redirectUri: Option[String], createdUserId: Option[Int], created: ZonedDateTime, updatedUserId: Option[Int], updated: ZonedDateTime)
    (implicit io: IOContext): OAuth2AuthorizationCodeRecord =
    withDBSession(io) { session =>
      val column = OAuth2AuthorizationCodeRecord.column
      withSQL {
        insert.into(OAuth2AuthorizationCodeRecord).columns(
          column.field("code"),
          column.field("userId"),
          column.field("oauth2ClientId"),
          column.field("state"),
          column.field("redirectUri"),
          column.field("createdUserId"),
          column.field("created"),
          column.field("updatedUserId"),
          column.field("updated")
        ).values(
          code,
          userId,
          oauth2ClientId,
          state,
          redirectUri,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      }.update().apply()(session)

      // The returned record is built from the arguments rather than read back, so it will not show
      // values the database sets itself.
      OAuth2AuthorizationCodeRecord(
        code, userId, oauth2ClientId, state, redirectUri, createdUserId, created, updatedUserId, updated)
    }

  /**
   * The affected-row count is discarded, so deleting a code that does not exist passes silently.
   */
  def destroy(code: String)(implicit io: IOContext): Unit =
    withDBSession(io) { session =>
      val column = OAuth2AuthorizationCodeRecord.column
      withSQL {
        delete.from(OAuth2AuthorizationCodeRecord).where.eq(column.field("code"), code)
      }.update.apply()(session)
    }

  /**
   * Deletes every code issued to the user, whatever client it belongs to.
   */
  def destroyByUserId(userId: Int)(implicit io: IOContext): Unit =
    withDBSession(io) { session =>
      val column = OAuth2AuthorizationCodeRecord.column
      withSQL {
        delete.from(OAuth2AuthorizationCodeRecord).where.eq(column.field("userId"), userId)
      }.update.apply()(session)
    }

}
