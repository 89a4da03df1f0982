/*
 * Reads, inserts and updates rows mapped to NulabAppsSpaceRecord using scalikejdbc's query DSL.
 * Each method runs its SQL inside withDBSession with the caller's implicit IOContext. The
 * object-wide alias nas qualifies the select and the update, while column names are resolved by
 * field name.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.NulabAppsSpaceRecord
import backlog.support.IOContext
import scalikejdbc._

/** Nulabアプリ内でのスペース情報を取り扱うDao
  */
object NulabAppsSpaceDao extends DaoOnJDBC {
  /**
   * Table alias shared by findBySpaceId and save; its resultName lets the record factory read the
   * aliased columns.
   */
  val nas = NulabAppsSpaceRecord.syntax("nas")

  /**
   * single() yields None when no row matches and throws if several rows share the backlogSpaceId.
   */
  def findBySpaceId(backlogSpaceId: Int)(implicit io: IOContext): Option[NulabAppsSpaceRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from[NulabAppsSpaceRecord](NulabAppsSpaceRecord as nas)
          .where
          .eq(nas.field("backlogSpaceId"), backlogSpaceId)
      }.map(NulabAppsSpaceRecord(nas.resultName)).single().apply()
    }

  def create(backlogSpaceId: Int,
             spaceKey: String,
             name: String,
             createdUserId: Option[Int] = None,
             created: ZonedDateTime,
             updatedUserId: Option[Int] = None,
             updated: ZonedDateTime)
            (implicit io: IOContext): NulabAppsSpaceRecord =
    withDBSession(io) { implicit session =>
      val column = NulabAppsSpaceRecord.column
      // The database assigns the id; the returned Long key is narrowed to Int when the record is
      // built.
      val generatedKey = withSQL {
        insert
          .into(NulabAppsSpaceRecord)
          .columns(
            column.field("backlogSpaceId"),
            column.field("spaceKey"),
            column.field("name"),
            column.field("createdUserId"),
            column.field("created"),
            column.field("updatedUserId"),
            column.field("updated")
          )
          .values(backlogSpaceId, spaceKey, name, createdUserId, created, updatedUserId, updated)
      }.updateAndReturnGeneratedKey().apply()

      // Built from the arguments and the new key, without reading the row back.
      new NulabAppsSpaceRecord(
        id = generatedKey.toInt,
        backlogSpaceId = backlogSpaceId,
        spaceKey = spaceKey,
        name = name,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }

  def save(record: NulabAppsSpaceRecord)(implicit io: IOContext): NulabAppsSpaceRecord =
    withDBSession(io) { implicit session =>
      val column = NulabAppsSpaceRecord.column
      withSQL {
        // Every column, id included, is overwritten from the record, matched on record.id.
        update(NulabAppsSpaceRecord as nas)
          .set(
            column.field("id")              -> record.id,
            column.field("backlogSpaceId")  -> record.backlogSpaceId,
            column.field("spaceKey")        -> record.spaceKey,
            column.field("name")            -> record.name,
            column.field("createdUserId")   -> record.createdUserId,
            column.field("created")         -> record.created,
            column.field("updatedUserId")   -> record.updatedUserId,
            column.field("updated")         -> record.updated
          )
          .where
          .eq(column.field("id"), record.id)
      }.update().apply()
      // Returned as given, whether or not any row matched the id.
      record
    }
}
