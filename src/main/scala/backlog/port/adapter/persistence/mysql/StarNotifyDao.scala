/*
 * Reads, inserts and deletes star-notification rows through ScalikeJDBC, each method opening its
 * session via withDBSession with the caller's IOContext. find and destroy match on the id column,
 * while create writes the remaining columns and lets the database assign the id.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.StarNotifyRecord
import backlog.support.IOContext
import scalikejdbc._

object StarNotifyDao extends DaoOnJDBC {
  /**
   * Table alias "sn", used by find both to qualify the id column and to map result columns back
   * through resultName.
   */
  val sn: scalikejdbc.QuerySQLSyntaxProvider[scalikejdbc.SQLSyntaxSupport[backlog.port.adapter.persistence.record.StarNotifyRecord], backlog.port.adapter.persistence.record.StarNotifyRecord] = StarNotifyRecord.syntax("sn")

  def find(id: Int)(implicit io: IOContext): Option[StarNotifyRecord] = withDBSession(io) { implicit s =>
    withSQL {
      select.from(StarNotifyRecord as sn).where.eq(sn.field("id"), id)
    }.map(StarNotifyRecord(sn.resultName)).single().apply()
  }

  /**
   * The returned record is built from the arguments plus the generated key, not re-read, so any
   * database-side defaults are not reflected in it.
   */
  def create(starId: Option[Int] = None, createdUserId: Option[Int] = None, created: ZonedDateTime, updatedUserId: Option[Int] = None, updated: ZonedDateTime)(implicit io: IOContext): StarNotifyRecord = withDBSession(io) { implicit s =>
    val column = StarNotifyRecord.column
    val generatedKey = withSQL {
      insert.into(StarNotifyRecord).columns(
        column.field("starId"),
        column.field("createdUserId"),
        column.field("created"),
        column.field("updatedUserId"),
        column.field("updated")
      ).values(
          starId,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.updateAndReturnGeneratedKey().apply()
    // The generated key comes back as a Long and is narrowed with toInt to fit the record's id.
    StarNotifyRecord.apply(
      id = generatedKey.toInt,
      starId = starId,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated)
  }

  /**
   * The affected-row count from update() is discarded, so deleting an id that does not exist
   * finishes without any signal.
   */
  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit s =>
    val column = StarNotifyRecord.column
    withSQL {
      delete.from(StarNotifyRecord).where.eq(column.field("id"), id)
    }.update().apply()
  }

}
