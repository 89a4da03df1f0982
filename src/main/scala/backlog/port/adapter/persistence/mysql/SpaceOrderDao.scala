/*
 * Reads, inserts and deletes space order rows keyed by space key, with each call running in a
 * database session taken from the implicit IOContext.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.SpaceOrderRecord
import backlog.support.IOContext
import scalikejdbc.{ ParameterBinderFactory, withSQL }

object SpaceOrderDao extends DaoOnJDBC {
  val column = SpaceOrderRecord.column
  /**
   * The alias is only used by find; the insert and deletes refer to unaliased columns.
   */
  val so = SpaceOrderRecord.syntax("so")

  /**
   * single() gives None when no row has the key.
   */
  def find(spaceKey: String)(implicit io: IOContext): Option[SpaceOrderRecord] = withDBSession(io) { implicit session =>
    withSQL {
      scalikejdbc.select
        .from(SpaceOrderRecord as so)
        .where
        .eq(so.spaceKey, spaceKey)
    }.map(SpaceOrderRecord(so.resultName)).single().apply()
  }

  def create(
    spaceKey: String,
    authKey: String,
    orderXml: Option[String] = None,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
  )(implicit io: IOContext): SpaceOrderRecord = withDBSession(io) { session =>
    withSQL {
      scalikejdbc
        .insert.into(SpaceOrderRecord)
        .columns(
          column.spaceKey,
          column.authKey,
          column.orderXml,
          column.createdUserId,
          column.created,
          column.updatedUserId,
          column.updated
        ).values(
        spaceKey,
        authKey,
        orderXml,
        createdUserId,
        created,
        updatedUserId,
        updated
      )
    }.update().apply()(session)

    // The returned record is built from the arguments, not read back from the table.
    SpaceOrderRecord(
      spaceKey = spaceKey,
      authKey = authKey,
      orderXml = orderXml,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated
    )
  }

  /**
   * An unknown key deletes nothing and raises no error, since the affected-row count is ignored.
   */
  def remove(spaceKey: String)(implicit io: IOContext): Unit = withDBSession(io) { session =>
    withSQL {
      scalikejdbc
        .delete.from(SpaceOrderRecord)
        .where
        .eq(column.spaceKey, spaceKey)
    }.update().apply()(session)
  }

  /**
   * Deletes every row whose created time is at or before limitDate, because le means less than or
   * equal.
   */
  def removeByAuthLimit(limitDate: ZonedDateTime)(implicit io: IOContext): Unit = withDBSession(io) { session =>
    withSQL {
      scalikejdbc
        .delete.from(SpaceOrderRecord)
        .where
        // binds the date as a timestamp of its instant
        .le(column.created, limitDate)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
          // Only the instant is kept, so 12:00+09:00 and 03:00Z bind the same value.
          ps.setTimestamp(idx, Timestamp.from(v.toInstant))
        })
    }.update().apply()(session)
  }

}
