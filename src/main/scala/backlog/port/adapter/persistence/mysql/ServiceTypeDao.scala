/*
 * Reads and inserts service type rows through ScalikeJDBC. Three readers select rows by the target
 * column, by id, or with no filter, and create inserts one row and returns a record built from its
 * arguments plus the key the database generates. Each method runs inside withDBSession with the
 * implicit IOContext, which supplies the session its query uses. The st alias drives the selects
 * and the mapping of their results, while column names the insert columns.
 */
package backlog.port.adapter.persistence.mysql

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.ServiceTypeRecord
import backlog.support.IOContext

import java.time.ZonedDateTime
import scalikejdbc._

object ServiceTypeDao extends DaoOnJDBC {
  /**
   * Queries alias the table as "st", and ServiceTypeRecord(st.resultName) reads rows back through
   * that same alias, so the two must stay paired.
   */
  val st = ServiceTypeRecord.syntax("st")
  val column = ServiceTypeRecord.column

  /**
   * single() gives None when no row has this target; ScalikeJDBC throws if more than one row
   * matches.
   */
  def findByTarget(target: String)(implicit io: IOContext): Option[ServiceTypeRecord] = withDBSession(io) { implicit s =>
    withSQL {
      select.from(ServiceTypeRecord as st).where.eq(st.field("target"), target)
    }.map(ServiceTypeRecord(st.resultName)).single().apply()
  }

  /**
   * There is no where clause and no ordering, so every row comes back in whatever order the
   * database returns.
   */
  def findAll()(implicit io: IOContext): List[ServiceTypeRecord] = withDBSession(io) { implicit s =>
    withSQL(
      select.from(ServiceTypeRecord as st)
    ).map(ServiceTypeRecord(st.resultName)).list().apply()
  }

  def findById(id: Int)(implicit io: IOContext): Option[ServiceTypeRecord] = withDBSession(io) { implicit s =>
    withSQL {
      select.from(ServiceTypeRecord as st).where.eq(st.field("id"), id)
    }.map(ServiceTypeRecord(st.resultName)).single().apply()
  }

  def create(
    name: String,
    target: String,
    defaultLicenceTypeId: Option[Int] = None,
    prefixPath: String,
    currencyCode: String,
    currencyUnit: String,
    currencyUnitHead: Boolean,
    currencyUnitAmount: Int,
    currencyFormat: String,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
  )(implicit io: IOContext): ServiceTypeRecord = {
    withDBSession(io) { implicit s =>
      // The generated key comes back as a Long and is narrowed with toInt for the record's id.
      val generatedKey = withSQL {
        // Columns and values are paired by position, so a new field must go at the same index in
        // both lists; None options are bound as SQL NULL.
        insert.into(ServiceTypeRecord).columns(
          column.field("name"),
          column.field("target"),
          column.field("defaultLicenceTypeId"),
          column.field("prefixPath"),
          column.field("currencyCode"),
          column.field("currencyUnit"),
          column.field("currencyUnitHead"),
          column.field("currencyUnitAmount"),
          column.field("currencyFormat"),
          column.field("createdUserId"),
          column.field("created"),
          column.field("updatedUserId"),
          column.field("updated")
        ).values(
            name,
            target,
            defaultLicenceTypeId,
            prefixPath,
            currencyCode,
            currencyUnit,
            currencyUnitHead,
            currencyUnitAmount,
            currencyFormat,
            createdUserId,
            created,
            updatedUserId,
            updated
          )
      }.updateAndReturnGeneratedKey().apply()

      // The result echoes the arguments with the new id and is not read back from the table.
      ServiceTypeRecord(
        id = generatedKey.toInt,
        name = name,
        target = target,
        defaultLicenceTypeId = defaultLicenceTypeId,
        prefixPath = prefixPath,
        currencyCode = currencyCode,
        currencyUnit = currencyUnit,
        currencyUnitHead = currencyUnitHead,
        currencyUnitAmount = currencyUnitAmount,
        currencyFormat = currencyFormat,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }
  }

}
