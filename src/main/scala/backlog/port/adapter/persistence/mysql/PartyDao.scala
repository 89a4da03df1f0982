/*
 * Reads and writes party rows for the PartyRecord table through scalikejdbc's query DSL, with
 * every method running its SQL inside the session that withDBSession opens from the caller's
 * IOContext. Readers select through the shared alias p and map rows with
 * PartyRecord(p.resultName). Listings sort by displayOrder, then id. Writers bind ZonedDateTime
 * values as JDBC timestamps of their instant. They return a PartyRecord built from their arguments
 * rather than one read back from the database.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime
import scalikejdbc._
import backlog.port.adapter.persistence.record.PartyRecord
import backlog.support.{OffsetPagination, Order}
import backlog.support.IOContext
import backlog.infrastructure.jdbc.DaoOnJDBC

object PartyDao extends DaoOnJDBC {
  /**
   * Shared alias for every select, so p.resultName in the mappers lines up with the columns the
   * query names.
   */
  val p = PartyRecord.syntax("p")

  /**
   * single() yields None when no row matches and raises if several rows match.
   */
  def find(id: Int)(implicit io: IOContext): Option[PartyRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(PartyRecord.as(p))
          .where
          .eq(p.field("id"), id)
      }.map(PartyRecord(p.resultName)).single().apply()
    }

  /**
   * Also filters on spaceId, so an id that belongs to another space gives None.
   */
  def find(spaceId: Int, id: Int)(implicit io: IOContext): Option[PartyRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(PartyRecord.as(p))
          .where
          .eq(p.field("id"), id)
          .and
          .eq(p.field("spaceId"), spaceId)
      }.map(PartyRecord(p.resultName)).single().apply()
    }

  def findBySpaceId(spaceId: Int)(implicit io: IOContext): List[PartyRecord] =
    withDBSession(io) { implicit session =>
      // id comes second so rows with equal displayOrder still come out in a fixed order.
      val orderBy = sqls.orderBy(p.field("displayOrder").asc, p.field("id").asc)
      withSQL {
        select
          .from(PartyRecord.as(p))
          .where
          .eq(p.field("spaceId"), spaceId)
          .append(orderBy)
      }.map(PartyRecord(p.resultName)).list().apply()
    }

  def findBySpaceId(spaceId: Int, pagination: OffsetPagination)(implicit io: IOContext): List[PartyRecord] =
    withDBSession(io) { implicit session =>
      // Both sort keys flip together, so descending pages are the exact reverse of ascending ones.
      val orderBy = pagination.order match {
        case Order.Ascending =>
          sqls.orderBy(p.field("displayOrder").asc, p.field("id").asc)
        case Order.Descending =>
          sqls.orderBy(p.field("displayOrder").desc, p.field("id").desc)
      }
      // With offset missing it starts at row 0. For example, countOrLimit 20 with offset Some(40)
      // returns the 41st to 60th parties of the space.
      withSQL {
        select
          .from(PartyRecord.as(p))
          .where
          .eq(p.field("spaceId"), spaceId)
          .append(orderBy)
          .limit(pagination.countOrLimit)
          .offset(pagination.offset.getOrElse(0))
      }.map(PartyRecord(p.resultName)).list().apply()
    }

  /**
   * Matches on the nulabAppsGroupKey column within the space. single() raises if more than one row
   * matches.
   */
  def findBySpaceIdAndGroupKey(spaceId: Int, groupKey: String)(implicit io: IOContext): Option[PartyRecord] =
    withDBSession(io) { implicit session =>
      val orderBy = sqls.orderBy(p.field("displayOrder").asc, p.field("id").asc)
      withSQL {
        select
          .from(PartyRecord.as(p))
          .where
          .eq(p.field("spaceId"), spaceId)
          .and
          .eq(p.field("nulabAppsGroupKey"), groupKey)
          .append(orderBy)
      }.map(PartyRecord(p.resultName)).single().apply()
    }

  /**
   * Ids from another space are dropped silently, and the result follows displayOrder rather than
   * the order of ids.
   */
  def findByIds(spaceId: Int, ids: List[Int])(implicit io: IOContext): List[PartyRecord] = withDBSession(io) {
    implicit session =>
      withSQL {
        select
          .from(PartyRecord.as(p))
          .where
          .eq(p.field("spaceId"), spaceId)
          .and
          .in(p.field("id"), ids)
          .orderBy(p.field("displayOrder").asc, p.field("id").asc)
      }.map(PartyRecord(p.resultName)).list().apply()
  }

  def create(spaceId: Int,
             nulabAppsGroupKey: Option[String],
             name: Option[String],
             displayOrder: Option[Int],
             createdUserId: Option[Int],
             created: Option[ZonedDateTime],
             updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit io: IOContext): PartyRecord =
    // The session parameter is not implicit here, so it is passed to apply() by hand.
    withDBSession(io) { session =>
      val column = PartyRecord.column
      // The custom binders store created and updated as timestamps of their instant, so the zone
      // is not kept. The optional factory binds null when created is None.
      val generatedKey = withSQL {
        insert
          .into(PartyRecord)
          .namedValues(
            column.field("spaceId")           -> spaceId,
            column.field("nulabAppsGroupKey") -> nulabAppsGroupKey,
            column.field("name")              -> name,
            column.field("displayOrder")      -> displayOrder,
            column.field("createdUserId")     -> createdUserId,
            column.field("created").->(created)(
              ParameterBinderFactory.optionalParameterBinderFactory(ParameterBinderFactory[ZonedDateTime] { v =>
                (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant))
              })),
            column.field("updatedUserId")     -> updatedUserId,
            column.field("updated").->(updated)(ParameterBinderFactory[ZonedDateTime] { v =>
              (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant))
            })
          )
      }.updateAndReturnGeneratedKey().apply()(session)
      // The generated key comes back as a Long and is narrowed to Int. The other fields are echoed
      // from the arguments, not re-read from the row.
      PartyRecord(generatedKey.toInt,
                  spaceId,
                  nulabAppsGroupKey,
                  name,
                  displayOrder,
                  createdUserId,
                  created,
                  updatedUserId,
                  updated)
    }

  def save(record: PartyRecord)(implicit io: IOContext): PartyRecord =
    withDBSession(io) { session =>
      val column = PartyRecord.column
      withSQL {
        // Only name, displayOrder, updatedUserId and updated are written. spaceId, the group key
        // and the creation fields stay as stored.
        update(PartyRecord.as(p))
          .set(
            column.field("name")          -> record.name,
            column.field("displayOrder")  -> record.displayOrder,
            column.field("updatedUserId") -> record.updatedUserId,
            column.field("updated").->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v =>
              (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant))
            })
          )
          .where
          .eq(column.field("id"), record.id)
      }.update().apply()(session)
      // Returned as given, even if no row had this id.
      record
    }

  /**
   * Deleting an id that has no row changes nothing and raises no error.
   */
  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { session =>
    val column = PartyRecord.column
    withSQL {
      delete
        .from(PartyRecord)
        .where
        .eq(column.field("id"), id)
    }.update().apply()(session)
  }

}
