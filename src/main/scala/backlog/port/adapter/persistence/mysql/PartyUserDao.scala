/*
 * Reads, inserts and deletes rows that link a party id to a user id using scalikejdbc, with each
 * call run in a session that withDBSession opens from the implicit IOContext. Queries use the
 * aliased syntax in pu, while writes use plain column names.
 */
package backlog
package port.adapter.persistence.mysql

import support.IOContext
import infrastructure.jdbc.DaoOnJDBC
import port.adapter.persistence.record.PartyUserRecord

import java.time.ZonedDateTime

import scalikejdbc._

object PartyUserDao extends DaoOnJDBC {
  /**
   * Shared table alias for the selects; pu.resultName lets PartyUserRecord read the aliased result
   * columns back into a record.
   */
  val pu = PartyUserRecord.syntax("pu")

  /**
   * Returns None when no row matches the pair; scalikejdbc's single throws if more than one row
   * matches.
   */
  def find(partyId: Int, userId: Int)(implicit io: IOContext): Option[PartyUserRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(PartyUserRecord as pu)
        .where
        .eq(pu.partyId, partyId)
        .and
        .eq(pu.userId, userId)
    }.map(PartyUserRecord(pu.resultName)).single.apply()
  }

  def findByUserId(userId: Int)(implicit io: IOContext): List[PartyUserRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(PartyUserRecord as pu)
        .where
        .eq(pu.userId, userId)
    }.map(PartyUserRecord(pu.resultName)).list.apply()
  }

  def findByPartyId(partyId: Int)(implicit io: IOContext): List[PartyUserRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(PartyUserRecord as pu)
        .where
        .eq(pu.partyId, partyId)
    }.map(PartyUserRecord(pu.resultName)).list.apply()
  }

  def create(partyId: Int, userId: Int, createdUserId: Option[Int], created: Option[ZonedDateTime],
             updatedUserId: Option[Int], updated: ZonedDateTime)(implicit io: IOContext): PartyUserRecord = withDBSession(io) { implicit session =>
    // Shadows the alias with unaliased column names, which insert and delete statements take.
    val pu = PartyUserRecord.column
    withSQL {
      insert.into(PartyUserRecord).namedValues(
        pu.partyId -> partyId,
        pu.userId -> userId,
        pu.createdUserId -> createdUserId,
        pu.created -> created,
        pu.updatedUserId -> updatedUserId,
        pu.updated -> updated
      )
    }.update.apply()
    // Built from the arguments rather than read back, so values the database sets itself are not
    // shown.
    PartyUserRecord(partyId, userId, createdUserId, created, updatedUserId, updated)
  }

  /**
   * The affected row count is dropped, so a missing pair leaves the table unchanged without
   * raising an error.
   */
  def destroy(partyId: Int, userId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val pu = PartyUserRecord.column
    withSQL {
      delete.from(PartyUserRecord)
        .where
        .eq(pu.partyId, partyId)
        .and
        .eq(pu.userId, userId)
    }.update.apply()
  }

  /**
   * Removes every party link of the user in one statement.
   */
  def destroyByUserId(userId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val pu = PartyUserRecord.column
    withSQL {
      delete.from(PartyUserRecord)
        .where
        .eq(pu.userId, userId)
    }.update.apply()
  }
}
