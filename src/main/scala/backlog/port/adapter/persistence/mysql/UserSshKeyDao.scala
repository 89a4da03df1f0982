/*
 * Reads, inserts and deletes user SSH key rows through scalikejdbc. Each call runs inside a
 * session obtained from the given IOContext by withDBSession. The two lookups map rows through the
 * shared "usk" alias, while create and destroyByUserId use plain column names. create builds its
 * returned record from its own arguments plus the generated id, without reading the row back.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.{PreparedStatement, Timestamp}

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.UserSshKeyRecord
import backlog.support.IOContext

import java.time.ZonedDateTime
import scalikejdbc._

object UserSshKeyDao extends DaoOnJDBC {

  /**
   * Table alias used by the lookups; resultName maps the aliased result columns back onto record
   * fields.
   */
  val usk = UserSshKeyRecord.syntax("usk")

  /**
   * single() yields None when no row has this id.
   */
  def find(id: Int)(implicit io: IOContext): Option[UserSshKeyRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(UserSshKeyRecord as usk)
        .where
        .eq(usk.field("id"), id)
    }
      .map(rs => UserSshKeyRecord(usk.resultName)(rs))
      .single()
      .apply()
  }

  /**
   * Returns an empty list when the user has no keys; with no ORDER BY, row order is whatever the
   * database returns.
   */
  def findByUserId(userId: Int)(implicit io: IOContext): List[UserSshKeyRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(UserSshKeyRecord as usk)
        .where
        .eq(usk.field("userId"), userId)
    }
      .map(UserSshKeyRecord(usk.resultName))
      .list()
      .apply()
  }

  def create(spaceId: Int,
             userId: Int,
             content: String,
             fingerprint: String,
             memo: Option[String],
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit io: IOContext): UserSshKeyRecord = withDBSession(io) { implicit session =>
    // Shadows the aliased usk with unaliased column names, because the INSERT names the table
    // without an alias.
    val usk = UserSshKeyRecord.column
    val generatedKey = withSQL {
      insert
        .into(UserSshKeyRecord)
        .namedValues(
          usk.field("spaceId") -> spaceId,
          usk.field("userId") -> userId,
          usk.field("content") -> content,
          usk.field("fingerprint") -> fingerprint,
          usk.field("memo") -> memo,
          usk.field("createdUserId") -> createdUserId,
          usk.field("created").->(created)(ParameterBinderFactory[ZonedDateTime] {
            // Stores only the instant, so the ZonedDateTime's zone is not kept in the row.
            v: ZonedDateTime =>
              (ps: PreparedStatement, idx: Int) => ps.setTimestamp(idx, Timestamp.from(v.toInstant))
          }),
          usk.field("updatedUserId") -> updatedUserId,
          usk.field("updated").->(updated)(ParameterBinderFactory[ZonedDateTime] {
            v: ZonedDateTime =>
              (ps: PreparedStatement, idx: Int) => ps.setTimestamp(idx, Timestamp.from(v.toInstant))
          })
        )
    }
      .updateAndReturnGeneratedKey()
      .apply()
    // The generated key comes back as a Long and is narrowed to Int here.
    UserSshKeyRecord(
      id = generatedKey.toInt,
      spaceId = spaceId,
      userId = userId,
      content = content,
      fingerprint = fingerprint,
      memo = memo,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated
    )
  }

  /**
   * Removes every key of that user. Matching no rows is not an error.
   */
  def destroyByUserId(userId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    // Plain column names, since the DELETE names the table without an alias.
    val column = UserSshKeyRecord.column
    withSQL {
      delete.from(UserSshKeyRecord)
        .where
        .eq(column.field("userId"), userId)
    }.update()
      .apply()
  }

}
