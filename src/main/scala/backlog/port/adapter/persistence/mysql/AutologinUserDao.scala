/*
 * Reads, inserts and deletes autologin user rows with scalikejdbc. Each method runs its statement
 * inside a session opened by withDBSession from the implicit IOContext. Lookup and single-row
 * delete match on the string id, while the other delete matches on the numeric user id.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.AutologinUserRecord
import backlog.support.IOContext
import scalikejdbc._

object AutologinUserDao extends DaoOnJDBC {
  /**
   * Aliased syntax is used only by the select. Insert and delete address columns through
   * AutologinUserRecord.column instead.
   */
  val au = AutologinUserRecord.syntax("au")

  /** IDによる取得
   */
  def find(id: String)(implicit io: IOContext): Option[AutologinUserRecord] =
    // single() throws if more than one row matches the id, and yields None when none does.
    withDBSession(io) { implicit session =>
      withSQL {
        select.from(AutologinUserRecord as au)
          .where.eq(au.field("id"), id)
      }
        .map(AutologinUserRecord(au.resultName))
        .single()
        .apply()
    }

  /* INSERT
 */
  def create(id: String,
             spaceId: Int,
             userId: Int,
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit io: IOContext): AutologinUserRecord = withDBSession(io) { implicit session =>
    val column = AutologinUserRecord.column
    withSQL {
      insert.into(AutologinUserRecord).namedValues(
        column.field("id") -> id,
        column.field("spaceId") -> spaceId,
        column.field("userId") -> userId,
        column.field("createdUserId") -> createdUserId,
        // ZonedDateTime is bound as a Timestamp of its instant
        column.field("created").->(created)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
          // Only the instant is stored, so the zone or offset of created is dropped.
          ps.setTimestamp(idx, Timestamp.from(v.toInstant))
        }),
        column.field("updatedUserId") -> updatedUserId,
        column.field("updated").->(updated)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
          ps.setTimestamp(idx, Timestamp.from(v.toInstant))
        })
      )
    }.update().apply()

    // The returned record is built from the arguments, not reread from the table.
    AutologinUserRecord(
      id = id,
      spaceId = spaceId,
      userId = userId,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated
    )
  }

  /** IDによる削除
   */
  def destroyById(id: String)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = AutologinUserRecord.column
    withSQL {
      delete.from(AutologinUserRecord)
        .where.eq(column.field("id"), id)
    }.update().apply()
  }

  /** ユーザIDによる削除
   */
  def destroyByUserId(userId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    // Removes every row for that user. If no row matches, nothing is deleted and no error is
    // raised.
    val column = AutologinUserRecord.column
    withSQL {
      delete.from(AutologinUserRecord)
        .where.eq(column.field("userId"), userId)
    }.update().apply()
  }

}
