/*
 * Reads, inserts and deletes rows of the remote address table through scalikejdbc's query DSL.
 * Each method runs its statement inside a session that withDBSession opens from the caller's
 * implicit IOContext. Queries select through the alias ra and map each row back with its result
 * names, while insert and delete name columns without an alias.
 */
package backlog
package port.adapter.persistence.mysql

import scalikejdbc._

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.RemoteAddressRecord
import backlog.support.IOContext
import java.time.ZonedDateTime

object RemoteAddressDao extends DaoOnJDBC {
  /**
   * Table alias shared by both queries, so result names line up when rows are mapped back into
   * records.
   */
  val ra = RemoteAddressRecord.syntax("ra")

  def find(id: Int)(implicit io: IOContext): Option[RemoteAddressRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select.from(RemoteAddressRecord as ra)
          .where.eq(ra.field("id"), id)
      }.map({ rs =>
        RemoteAddressRecord(ra.resultName)(rs)
      }).single().apply()
    }

  def findBySpaceId(spaceId: Int)(implicit io: IOContext): List[RemoteAddressRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select.from(RemoteAddressRecord as ra)
          .where.eq(ra.field("spaceId"), spaceId)
      }.map({ rs =>
        RemoteAddressRecord(ra.resultName)(rs)
      }).list().apply()
    }

  def create(
    spaceId: Option[Int] = None,
    ipAddress: Option[String] = None,
    mask: Option[String] = None,
    memo: Option[String] = None,
    createdUserId: Option[Int],
    created: ZonedDateTime,
    updatedUserId: Option[Int],
    updated: ZonedDateTime
  )(implicit io: IOContext): RemoteAddressRecord =
    withDBSession(io) { implicit session =>
      val column = RemoteAddressRecord.column
      val generatedKey = withSQL {
        // The id column is left out so the database assigns it.
        insert.into(RemoteAddressRecord).columns(
          column.field("spaceId"),
          column.field("ipAddress"),
          column.field("mask"),
          column.field("memo"),
          column.field("createdUserId"),
          column.field("created"),
          column.field("updatedUserId"),
          column.field("updated")
        ).values(
            spaceId,
            ipAddress,
            mask,
            memo,
            createdUserId,
            created,
            updatedUserId,
            updated
          )
      }.updateAndReturnGeneratedKey.apply()

      // The record is built from the arguments rather than read back, with the Long key narrowed
      // by toInt.
      RemoteAddressRecord(
        id = generatedKey.toInt,
        spaceId = spaceId,
        ipAddress = ipAddress,
        mask = mask,
        memo = memo,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }

  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = RemoteAddressRecord.column
    withSQL {
      delete.from(RemoteAddressRecord).where.eq(column.field("id"), id)
    }.update.apply()
  }

}
