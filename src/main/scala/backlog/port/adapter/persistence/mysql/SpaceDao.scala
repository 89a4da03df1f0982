/*
 * Database access for space rows built on scalikejdbc. The two finders query the space table,
 * left-joined to the table aliased nas on its backlogSpaceId, and build a SpaceRecord from each
 * row. Create inserts a row and returns a record made from its arguments and the generated key.
 * Save overwrites every column of the row matching the record's id, and destroy deletes by id.
 * Each method runs its SQL in the session that withDBSession supplies for the given IOContext.
 */
package backlog
package port.adapter.persistence.mysql

import java.time.{ZonedDateTime, LocalTime}
import scalikejdbc._
import support.IOContext
import backlog.port.adapter.persistence.record._
import backlog.infrastructure.jdbc.DaoOnJDBC

object SpaceDao extends DaoOnJDBC {

  /**
   * These aliases name the tables in the finders' SQL, and their resultName values tell the row
   * mapper which column labels to read.
   */
  val s   = SpaceRecord.syntax("s")
  val nas = NulabAppsSpaceRecord.syntax("nas")

  /**
   * Because of the left join, a space with no joined nas row is still returned. single yields None
   * when nothing matches and fails if the join returns more than one row.
   */
  def find(id: Int)(implicit io: IOContext): Option[SpaceRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(SpaceRecord as s)
        .leftJoin(NulabAppsSpaceRecord as nas).on(s.field("id"), nas.field("backlogSpaceId"))
        .where.eq(s.field("id"), id)
    }.map { rs =>
      SpaceRecord(s.resultName, nas.resultName)(rs)
    }.single.apply()
  }

  /**
   * Runs the same join as find but filters on spaceKey instead of id, with the same None and
   * single-row rules.
   */
  def findByKey(spaceKey: String)(implicit io: IOContext): Option[SpaceRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(SpaceRecord as s)
        .leftJoin(NulabAppsSpaceRecord as nas).on(s.field("id"), nas.field("backlogSpaceId"))
        .where.eq(s.field("spaceKey"), spaceKey)
    }.map { rs =>
      SpaceRecord(s.resultName, nas.resultName)(rs)
    }.single.apply()
  }

  /**
   * Only spaceKey, name, lang, timezone, created and updated must be given; every other column
   * defaults to None.
   */
  def create(
    spaceKey:           String,
    name:               String,
    ownerId:            Option[Int]           = None,
    img:                Option[Boolean]       = None,
    baseUrl:            Option[String]        = None,
    lang:               String,
    timezone:           String,
    serviceTypeId:      Option[Int]           = None,
    reportSendTime:     Option[LocalTime]     = None,
    textFormattingRule: Option[String]        = None,
    createdUserId:      Option[Int]           = None,
    created:            ZonedDateTime,
    updatedUserId:      Option[Int]           = None,
    updated:            ZonedDateTime
  )(implicit io: IOContext): SpaceRecord = withDBSession(io) { implicit session =>
    val column = SpaceRecord.column
    // updateAndReturnGeneratedKey gives the new row's key as a Long.
    val generatedKey = withSQL {
      insert.into(SpaceRecord).namedValues(
          column.field("spaceKey") -> spaceKey,
          column.field("name") -> name,
          column.field("ownerId") -> ownerId,
          column.field("img") -> img,
          column.field("baseUrl") -> baseUrl,
          column.field("lang") -> lang,
          column.field("timezone") -> timezone,
          column.field("serviceTypeId") -> serviceTypeId,
          column.field("reportSendTime") -> reportSendTime,
          column.field("textFormattingRule") -> textFormattingRule,
          column.field("createdUserId") -> createdUserId,
          column.field("created") -> created,
          column.field("updatedUserId") -> updatedUserId,
          column.field("updated") -> updated
        )
    }.updateAndReturnGeneratedKey.apply()

    // The key is narrowed with toInt, so a key above Int.MaxValue would wrap. Other fields come
    // from the arguments rather than being read back from the database.
    SpaceRecord(
      id                 = generatedKey.toInt,
      spaceKey           = spaceKey,
      name               = name,
      ownerId            = ownerId,
      img                = img,
      baseUrl            = baseUrl,
      lang               = lang,
      timezone           = timezone,
      serviceTypeId      = serviceTypeId,
      reportSendTime     = reportSendTime,
      textFormattingRule = textFormattingRule,
      createdUserId      = createdUserId,
      created            = created,
      updatedUserId      = updatedUserId,
      updated            = updated
    )
  }

  /**
   * Every column, including id, is set to the record's value, and the row is matched by record.id.
   * The affected-row count is discarded, so the record is returned even if no row matched.
   */
  def save(record: SpaceRecord)(implicit io: IOContext): SpaceRecord = withDBSession(io) { implicit session =>
    val column = SpaceRecord.column
    withSQL {
      update(SpaceRecord as s).set(
          column.field("id") -> record.id,
          column.field("spaceKey") -> record.spaceKey,
          column.field("name") -> record.name,
          column.field("ownerId") -> record.ownerId,
          column.field("img") -> record.img,
          column.field("baseUrl") -> record.baseUrl,
          column.field("lang") -> record.lang,
          column.field("timezone") -> record.timezone,
          column.field("serviceTypeId") -> record.serviceTypeId,
          column.field("reportSendTime") -> record.reportSendTime,
          column.field("textFormattingRule") -> record.textFormattingRule,
          column.field("createdUserId") -> record.createdUserId,
          column.field("created") -> record.created,
          column.field("updatedUserId") -> record.updatedUserId,
          column.field("updated") -> record.updated
        ).where.eq(column.field("id"), record.id)
    }.update.apply()
    record
  }

  /**
   * Deleting an id that has no row is not an error, since the update count is ignored.
   */
  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = SpaceRecord.column
    withSQL {
      delete.from(SpaceRecord).where.eq(column.field("id"), id)
    }.update.apply()
  }
}
