/*
 * Reads and writes API-key rows through scalikejdbc, looked up by the key string or by user id.
 * Each method runs its SQL inside withDBSession with the implicit IOContext: create inserts a row,
 * destroy deletes by key, and find and findByUserId select rows.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.ApiKeyRecord
import backlog.support.IOContext
import scalikejdbc._

object ApiKeyDao extends DaoOnJDBC {
  /**
   * The alias "ak" qualifies columns in the two selects, and ak.resultName maps each result row
   * back into an ApiKeyRecord.
   */
  val ak = ApiKeyRecord.syntax("ak")

  def create(apiKey: String,
             userId: Int,
             scope: Int,
             memo: String,
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit io: IOContext): ApiKeyRecord = withDBSession(io) { implicit session =>
    withSQL {
      val c = ApiKeyRecord.column
      insert.into(ApiKeyRecord).columns(
        c.apiKey,
        c.userId,
        c.scope,
        c.memo,
        c.createdUserId,
        c.created,
        c.updatedUserId,
        c.updated
      ).values(
        apiKey,
        userId,
        scope,
        memo,
        createdUserId,
        created,
        updatedUserId,
        updated
      )
    }.update().apply()

    // The returned record is built from the arguments rather than read back, so it shows no value
    // the database itself may change.
    ApiKeyRecord(apiKey, userId, scope, memo, createdUserId, created, updatedUserId, updated)
  }

  def destroy(apiKey: String)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    withSQL {
      val c = ApiKeyRecord.column
      // A key that matches nothing deletes zero rows; the affected-row count is discarded.
      delete.from(ApiKeyRecord).where.eq(c.apiKey, apiKey)
    }.update().apply()
  }

  def find(apiKey: String)(implicit io: IOContext): Option[ApiKeyRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(ApiKeyRecord as ak).where.eq(ak.apiKey, apiKey)
    }.map(ApiKeyRecord(ak.resultName)).single.apply()
  }

  def findByUserId(userId: Int)(implicit io: IOContext): List[ApiKeyRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(ApiKeyRecord as ak).where.eq(ak.userId, userId)
    }.map(ApiKeyRecord(ak.resultName)).list.apply()
  }
}
