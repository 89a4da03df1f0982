/*
 * Reads and writes rows of the OAuth2 access token table through scalikejdbc, with every method
 * running its SQL inside the session that withDBSession opens for the given IOContext. The three
 * lookups each return at most one row: None when nothing matches, and scalikejdbc's single()
 * throws if several match. The pair of user id and client id acts as the row key for update.
 * create and save hand back records built in memory rather than re-reading the table, and rows can
 * be deleted by access token, by client or by user.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.{ PreparedStatement, Timestamp }
import java.time.ZonedDateTime
import scalikejdbc._
import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.OAuth2AccessTokenRecord
import backlog.support.IOContext

object OAuth2AccessTokenDao extends DaoOnJDBC {

  /**
   * The "oat" alias qualifies columns in the select and update statements; columns are named by
   * string through field, so these strings must match the record's field names.
   */
  val oat = OAuth2AccessTokenRecord.syntax("oat")

  /**
   * The user id and client id are both matched, so one user can hold a separate token per client.
   */
  def findByUserIdAndClientId(userId: Int, clientId: String)(implicit io: IOContext): Option[OAuth2AccessTokenRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(OAuth2AccessTokenRecord as oat)
          .where
          .eq(oat.field("userId"), userId)
          .and
          .eq(oat.field("oauth2ClientId"), clientId)
      }.map(OAuth2AccessTokenRecord(oat.resultName)(_)).single().apply()
    }

  def findByAccessToken(accessToken: String)(implicit io: IOContext): Option[OAuth2AccessTokenRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(OAuth2AccessTokenRecord as oat)
          .where
          .eq(oat.field("accessToken"), accessToken)
      }.map(OAuth2AccessTokenRecord(oat.resultName)(_)).single().apply()
    }

  def findByRefreshToken(refreshToken: String)(implicit io: IOContext): Option[OAuth2AccessTokenRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(OAuth2AccessTokenRecord as oat)
          .where
          .eq(oat.field("refreshToken"), refreshToken)
      }.map(OAuth2AccessTokenRecord(oat.resultName)(_)).single().apply()
    }

  def create(
      userId: Int,
      oauth2ClientId: String,
      accessToken: String,
      refreshToken: String,
      createdUserId: Option[Int],
      created: ZonedDateTime,
      updatedUserId: Option[Int],
      updated: ZonedDateTime
  )(implicit io: IOContext): OAuth2AccessTokenRecord =
    withDBSession(io) { implicit session =>
      // The unaliased column is used here because insert statements do not refer to the table
      // alias.
      val column = OAuth2AccessTokenRecord.column
      withSQL {
        insert
          .into(OAuth2AccessTokenRecord)
          .columns(
            column.field("userId"),
            column.field("oauth2ClientId"),
            column.field("accessToken"),
            column.field("refreshToken"),
            column.field("createdUserId"),
            column.field("created"),
            column.field("updatedUserId"),
            column.field("updated")
          )
          .values(
            userId,
            oauth2ClientId,
            accessToken,
            refreshToken,
            createdUserId,
            created,
            updatedUserId,
            updated
          )
      }.update.apply()
      // The result is built from the arguments, not read back, so column defaults or triggers
      // applied by the database are not reflected in it.
      OAuth2AccessTokenRecord(
        userId,
        oauth2ClientId,
        accessToken,
        refreshToken,
        createdUserId,
        created,
        updatedUserId,
        updated
      )
    }

  /**
   * Matches on user id and client id, and rewrites the tokens, updatedUserId and updated; the
   * created and createdUserId columns are left untouched.
   */
  def save(record: OAuth2AccessTokenRecord)(implicit io: IOContext): OAuth2AccessTokenRecord =
    withDBSession(io) { implicit session =>
      val column = OAuth2AccessTokenRecord.column
      withSQL {
        update(OAuth2AccessTokenRecord as oat)
          .set(
            column.field("userId") -> record.userId,
            column.field("oauth2ClientId") -> record.oauth2ClientId,
            column.field("accessToken") -> record.accessToken,
            column.field("refreshToken") -> record.refreshToken,
            column.field("updatedUserId") -> record.updatedUserId,
            column
              .field("updated")
              .->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v =>
                (ps: PreparedStatement, idx: Int) =>
                  // The updated value is bound as a Timestamp from its instant, so the zone is
                  // dropped and only the point in time is stored.
                  ps.setTimestamp(idx, Timestamp.from(v.toInstant))
              })
          )
          .where
          .eq(column.field("userId"), record.userId)
          .and
          .eq(column.field("oauth2ClientId"), record.oauth2ClientId)
      }.update.apply()
      // The input record is returned even when zero rows matched the where clause.
      record
    }

  /**
   * Only the access token is used to pick the row; the entity's other fields are ignored.
   */
  def destroy(entity: OAuth2AccessTokenRecord)(implicit io: IOContext): Unit =
    withDBSession(io) { implicit session =>
      val column = OAuth2AccessTokenRecord.column
      withSQL {
        delete
          .from(OAuth2AccessTokenRecord)
          .where
          .eq(column.field("accessToken"), entity.accessToken)
      }.update.apply()
    }

  /**
   * Removes every token issued for this client across all users; a client with no tokens is a
   * no-op.
   */
  def destroyByClientId(clientId: String)(implicit io: IOContext): Unit =
    withDBSession(io) { implicit session =>
      val column = OAuth2AccessTokenRecord.column
      withSQL {
        delete
          .from(OAuth2AccessTokenRecord)
          .where
          .eq(column.field("oauth2ClientId"), clientId)
      }.update.apply()
    }

  /**
   * Removes every token this user holds across all clients.
   */
  def destroyByUserId(userId: Int)(implicit io: IOContext): Unit =
    withDBSession(io) { implicit session =>
      val column = OAuth2AccessTokenRecord.column
      withSQL {
        delete
          .from(OAuth2AccessTokenRecord)
          .where
          .eq(column.field("userId"), userId)
      }.update.apply()
    }

}
