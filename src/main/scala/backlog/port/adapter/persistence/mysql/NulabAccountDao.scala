/*
 * Reads and writes nulab account rows in MySQL through scalikejdbc's query DSL. Each method runs
 * its SQL inside the session that withDBSession derives from the implicit IOContext. Lookups
 * select through the shared alias na and rebuild records from its result names. create inserts a
 * row and returns a record built from its arguments plus the generated key, save overwrites every
 * column of the row with the record's id, and destroy deletes by id. The object holds no mutable
 * state, so its methods carry no call order of their own.
 */
package backlog
package port.adapter.persistence.mysql

import backlog.infrastructure.jdbc.DaoOnJDBC
import java.time.ZonedDateTime
import backlog.support.IOContext
import backlog.port.adapter.persistence.record.NulabAccountRecord

object NulabAccountDao extends DaoOnJDBC {
  import scalikejdbc._

  /**
   * Shared alias "na" used by every select and by the update; field resolves names such as spaceId
   * against NulabAccountRecord's column mapping, and resultName lets NulabAccountRecord read the
   * aliased result columns back.
   */
  val na: QuerySQLSyntaxProvider[SQLSyntaxSupport[NulabAccountRecord], NulabAccountRecord] = NulabAccountRecord.syntax("na")
  /**
   * Matches on spaceId and nulabId together; single returns None when no row matches and throws if
   * the query yields more than one row, so the pair is treated as naming at most one account.
   */
  def findBySpaceIdAndNulabId(spaceId: Int, nulabId: String)(implicit io: IOContext): Option[NulabAccountRecord] = {
    withDBSession(io) { implicit s =>
      withSQL {
        select
          .from(NulabAccountRecord as na)
          .where
          .eq(na.field("spaceId"), spaceId)
          .and
          .eq(na.field("nulabId"), nulabId)
      }.map(rs => NulabAccountRecord(na.resultName)(rs)).single.apply()
    }
  }

  /**
   * Same shape as the nulabId lookup but keyed on invitationNulabId, with the same None-or-one-row
   * contract from single.
   */
  def findBySpaceIdAndInvitationNulabId(spaceId: Int, invitationNulabId: String)(implicit io: IOContext): Option[NulabAccountRecord] = {
    withDBSession(io) { implicit s =>
      withSQL {
        select
          .from(NulabAccountRecord as na)
          .where
          .eq(na.field("spaceId"), spaceId)
          .and
          .eq(na.field("invitationNulabId"), invitationNulabId)
      }.map(rs => NulabAccountRecord(na.resultName)(rs)).single.apply()
    }
  }

  /**
   * Returns every account in the space in whatever order the database yields, since no ORDER BY is
   * given; an unknown spaceId gives an empty list rather than an error.
   */
  def findBySpaceId(spaceId: Int)(implicit io: IOContext): List[NulabAccountRecord] =
    withDBSession(io) { implicit s =>
      withSQL {
        select
          .from(NulabAccountRecord as na)
          .where
          .eq(na.field("spaceId"), spaceId)
      }.map(rs => NulabAccountRecord(na.resultName)(rs)).list.apply()
    }

  /**
   * Looks up by userId alone, across all spaces; single means a second matching row raises instead
   * of one being picked.
   */
  def findByUserId(userId: Int)(implicit io: IOContext): Option[NulabAccountRecord] = {
    withDBSession(io) { implicit s =>
      withSQL {
        select
          .from(NulabAccountRecord as na)
          .where
          .eq(na.field("userId"), userId)
      }.map(rs => NulabAccountRecord(na.resultName)(rs)).single.apply()
    }
  }

  def create(
    spaceId: Int,
    userId: Int,
    synchronize: Option[Boolean] = None,
    nulabId: String,
    invitationNulabId: Option[String] = None,
    uniqueId: Option[String] = None,
    mailAddress: Option[String] = None,
    name: Option[String] = None,
    role: Option[String] = None,
    acceptedInvitation: Boolean,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
  )(implicit io: IOContext): NulabAccountRecord = withDBSession(io) { implicit s =>
    val generatedKey = withSQL {
      val column = NulabAccountRecord.column
      insert.into(NulabAccountRecord).columns(
        column.spaceId,
        column.userId,
        column.synchronize,
        column.nulabId,
        column.invitationNulabId,
        column.uniqueId,
        column.mailAddress,
        column.name,
        column.role,
        column.acceptedInvitation,
        column.createdUserId,
        column.created,
        column.updatedUserId,
        column.updated
      ).values(
          spaceId,
          userId,
          synchronize,
          nulabId,
          invitationNulabId,
          uniqueId,
          mailAddress,
          name,
          role,
          acceptedInvitation,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.updateAndReturnGeneratedKey.apply()

    // The returned record is assembled from the arguments and the key rather than re-read, so any
    // value the database fills in or alters on insert does not appear here.
    NulabAccountRecord(
      id = generatedKey.toInt,
      spaceId = spaceId,
      userId = userId,
      synchronize = synchronize,
      nulabId = nulabId,
      invitationNulabId = invitationNulabId,
      uniqueId = uniqueId,
      mailAddress = mailAddress,
      name = name,
      role = role,
      acceptedInvitation = acceptedInvitation,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated
    )
  }

  /**
   * Assigns every column, id included, on the row whose id equals record.id; the id assignment
   * just writes back the same value.
   */
  def save(record: NulabAccountRecord)(implicit io: IOContext): NulabAccountRecord = withDBSession(io) { implicit s =>
    withSQL {
      update(NulabAccountRecord as na).set(
        NulabAccountRecord.column.id -> record.id,
        NulabAccountRecord.column.spaceId -> record.spaceId,
        NulabAccountRecord.column.userId -> record.userId,
        NulabAccountRecord.column.synchronize -> record.synchronize,
        NulabAccountRecord.column.nulabId -> record.nulabId,
        NulabAccountRecord.column.invitationNulabId -> record.invitationNulabId,
        NulabAccountRecord.column.uniqueId -> record.uniqueId,
        NulabAccountRecord.column.mailAddress -> record.mailAddress,
        NulabAccountRecord.column.name -> record.name,
        NulabAccountRecord.column.role -> record.role,
        NulabAccountRecord.column.acceptedInvitation -> record.acceptedInvitation,
        NulabAccountRecord.column.createdUserId -> record.createdUserId,
        NulabAccountRecord.column.created -> record.created,
        NulabAccountRecord.column.updatedUserId -> record.updatedUserId,
        NulabAccountRecord.column.updated -> record.updated
      ).where
        .eq(NulabAccountRecord.column.id, record.id)
    }.update.apply()
    // The input record is returned unchanged whatever the affected row count; if no row has that
    // id, nothing is updated and no error is raised.
    record
  }

  /**
   * Deletes the row with the given id; an id with no row deletes nothing and returns normally.
   */
  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit s =>
    withSQL {
      val column = NulabAccountRecord.column
      delete.from(NulabAccountRecord).where.eq(column.id, id)
    }.update.apply()
  }

}
