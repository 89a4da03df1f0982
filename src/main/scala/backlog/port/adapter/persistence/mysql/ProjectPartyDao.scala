/*
 * Persists the links between projects and parties with scalikejdbc. It inserts a link row, reads
 * links filtered by party or by a list of projects with the party row left-joined in, and updates
 * a row matched on its project and party ids. Each method runs inside a session that withDBSession
 * takes from the IOContext. The shared aliases pp and p name the selected columns, so
 * ProjectPartyRecord(pp, p) can rebuild each record from a result row.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record._
import backlog.support.IOContext
import scalikejdbc._

/**
  * プロジェクトパーティーDAO
  */
object ProjectPartyDao extends DaoOnJDBC {

  /**
   * The aliases given here appear in the generated SQL, and the result mappers read columns
   * through the same providers.
   */
  val pp: QuerySQLSyntaxProvider[SQLSyntaxSupport[ProjectPartyRecord], ProjectPartyRecord] =
    ProjectPartyRecord.syntax("pp")
  val pu: QuerySQLSyntaxProvider[SQLSyntaxSupport[PartyUserRecord], PartyUserRecord] =
    PartyUserRecord.syntax("pu")
  val p: QuerySQLSyntaxProvider[SQLSyntaxSupport[PartyRecord], PartyRecord] = PartyRecord.syntax("p")
  val u: QuerySQLSyntaxProvider[SQLSyntaxSupport[UserRecord], UserRecord]   = UserRecord.syntax("u")

  /**
   * Inserts one link row, taking the partyId column from partyRecord.id, so the party must already
   * have its id.
   */
  def create(projectId: Int,
             partyRecord: PartyRecord,
             projectLeader: Option[Boolean],
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit io: IOContext): ProjectPartyRecord = {
    withDBSession(io) { implicit session =>
      val column = ProjectPartyRecord.column
      withSQL {
        insert
          .into(ProjectPartyRecord)
          .columns(
            column.field("projectId"),
            column.field("partyId"),
            column.field("projectLeader"),
            column.field("createdUserId"),
            column.field("created"),
            column.field("updatedUserId"),
            column.field("updated")
          )
          .values(
            projectId,
            partyRecord.id,
            projectLeader,
            createdUserId,
            created,
            updatedUserId,
            updated
          )
      }.update().apply()
      // The returned record is built from the arguments, without re-reading the inserted row.
      ProjectPartyRecord(
        projectId = projectId,
        partyId = partyRecord.id,
        partyRecord = partyRecord,
        projectLeader = projectLeader,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }
  }

  /**
   * A left join keeps a link row in the result even when no party row has the matching id.
   */
  def findByPartyId(partyId: Int)(implicit io: IOContext): List[ProjectPartyRecord] = {
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(ProjectPartyRecord as pp)
          .leftJoin(PartyRecord as p)
          .on(pp.field("partyId"), p.field("id"))
          .where
          .eq(pp.field("partyId"), partyId)
      }.map(ProjectPartyRecord(pp, p)).list().apply()
    }
  }

  /**
   * Returns the links whose projectId is any of the given ids, each with its party joined in the
   * same way as findByPartyId.
   */
  def findByProjectIds(projectIds: List[Int])(implicit io: IOContext): List[ProjectPartyRecord] = {
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(ProjectPartyRecord as pp)
          .leftJoin(PartyRecord as p)
          .on(pp.field("partyId"), p.field("id"))
          .where
          .in(pp.field("projectId"), projectIds)
      }.map(ProjectPartyRecord(pp, p)).list().apply()
    }
  }

  /**
   * The project and party ids in the SET clause equal those in the WHERE clause, so the key
   * columns keep their values. The created columns are not touched. The update count is ignored,
   * and the input record is returned as given.
   */
  def save(record: ProjectPartyRecord)(implicit io: IOContext): ProjectPartyRecord = {
    withDBSession(io) { implicit session =>
      val column = ProjectPartyRecord.column
      withSQL {
        update(ProjectPartyRecord as pp)
          .set(
            column.field("projectId") -> record.projectId,
            column.field("partyId") -> record.partyRecord.id,
            column.field("projectLeader") -> record.projectLeader,
            column.field("updatedUserId") -> record.updatedUserId,
            // bind the zoned date time as a JDBC timestamp
            column.field("updated").->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
              // Only the instant is stored; the zone of the ZonedDateTime is dropped.
              ps.setTimestamp(idx, Timestamp.from(v.toInstant))
            })
          )
          .where
          .eq(column.field("projectId"), record.projectId)
          .and
          .eq(column.field("partyId"), record.partyRecord.id)
      }.update().apply()
      record
    }
  }

}
