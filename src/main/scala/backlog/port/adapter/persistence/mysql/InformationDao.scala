/*
 * Reads and writes rows of the InformationRecord table through scalikejdbc's query DSL, running
 * each statement inside withDBSession with the caller's IOContext. The two readers filter by
 * infoKey and lang and keep only rows whose fromDate-to-toDate window contains the given instant.
 * create inserts a row and rebuilds the record with its generated id, while save and destroy match
 * rows on id. The alias i and the column names are built once and shared by all queries.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.InformationRecord
import backlog.support.IOContext
import scalikejdbc._

object InformationDao extends DaoOnJDBC {

  /**
   * The readers' selects name their columns through alias "i", and InformationRecord(i.resultName)
   * maps them back through the same alias, so both must use this one provider.
   */
  val i: QuerySQLSyntaxProvider[SQLSyntaxSupport[InformationRecord], InformationRecord] = InformationRecord.syntax("i")
  val column: ColumnName[InformationRecord] = InformationRecord.column

  /**
   * Returns every matching row ordered by id, or an empty list when none match. BETWEEN is
   * inclusive at both ends, so a row whose toDate equals now still counts.
   */
  def getInformationByInfoKeyAndLang(infoKey: String, lang: String, now: ZonedDateTime)(
      implicit io: IOContext): List[InformationRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(InformationRecord as i)
          .where
          .eq(i.infoKey, infoKey)
          .and
          .eq(i.lang, lang)
          .and
          .append(sqls"( ${now} BETWEEN ${i.fromDate} AND ${i.toDate} )")
          .orderBy(i.id)
      }.map(InformationRecord(i.resultName)).list().apply()
    }

  /**
   * Applies the same filter plus updated strictly after updatedAfter, then takes the newest by
   * updated. For example, rows updated at 10:00 and 11:00 with updatedAfter 10:00 yield only the
   * 11:00 row; None when nothing qualifies.
   */
  def getLatestInformation(infoKey: String, lang: String, now: ZonedDateTime, updatedAfter: ZonedDateTime)(
      implicit io: IOContext): Option[InformationRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(InformationRecord as i)
          .where
          .eq(i.infoKey, infoKey)
          .and
          .eq(i.lang, lang)
          .and
          .append(sqls"( ${now} BETWEEN ${i.fromDate} AND ${i.toDate} )")
          .and
          .gt(i.updated, updatedAfter)
          .orderBy(i.updated.desc)
          .limit(1)
      }.map(InformationRecord(i.resultName)).single().apply()
    }

  /**
   * The id is not among the inserted columns, so the database assigns it and
   * updateAndReturnGeneratedKey hands it back as a Long.
   */
  def create(infoKey: String,
             lang: String,
             content: Option[String] = None,
             fromDate: ZonedDateTime,
             toDate: ZonedDateTime,
             targetUserCreatedAfter: Option[ZonedDateTime] = None,
             targetUserCreatedBefore: Option[ZonedDateTime] = None,
             createdUserId: Option[Int] = None,
             created: ZonedDateTime,
             updatedUserId: Option[Int] = None,
             updated: ZonedDateTime)(implicit io: IOContext): InformationRecord =
    withDBSession(io) { implicit session =>
      val generatedKey = withSQL {
        insert
          .into(InformationRecord)
          .columns(
            column.infoKey,
            column.lang,
            column.content,
            column.fromDate,
            column.toDate,
            column.targetUserCreatedAfter,
            column.targetUserCreatedBefore,
            column.createdUserId,
            column.created,
            column.updatedUserId,
            column.updated
          )
          .values(
            infoKey,
            lang,
            content,
            fromDate,
            toDate,
            targetUserCreatedAfter,
            targetUserCreatedBefore,
            createdUserId,
            created,
            updatedUserId,
            updated
          )
      }.updateAndReturnGeneratedKey.apply()
      // The result is built from the arguments rather than re-read, so any value the database
      // changes on insert is not reflected.
      InformationRecord(
        id = generatedKey.toInt,
        infoKey,
        lang,
        content,
        fromDate,
        toDate,
        targetUserCreatedAfter,
        targetUserCreatedBefore,
        createdUserId,
        created,
        updatedUserId,
        updated
      )
    }

  /**
   * Overwrites every column of the row whose id equals entity.id and returns the entity as given.
   * The affected-row count is discarded, so an unknown id changes nothing and raises no error.
   */
  def save(entity: InformationRecord)(implicit io: IOContext): InformationRecord =
    withDBSession(io) { implicit session =>
      withSQL {
        update(InformationRecord)
          .set(
            column.id             -> entity.id,
            column.infoKey        -> entity.infoKey,
            column.lang           -> entity.lang,
            column.content        -> entity.content,
            column.fromDate       -> entity.fromDate,
            column.toDate         -> entity.toDate,
            column.targetUserCreatedAfter -> entity.targetUserCreatedAfter,
            column.targetUserCreatedBefore -> entity.targetUserCreatedBefore,
            column.createdUserId  -> entity.createdUserId,
            column.created        -> entity.created,
            column.updatedUserId  -> entity.updatedUserId,
            column.updated        -> entity.updated
          )
          .where
          .eq(column.id, entity.id)
      }.update.apply()
      entity
    }

  /**
   * Only entity.id is read, and a missing row is ignored because the count is discarded.
   */
  def destroy(entity: InformationRecord)(implicit io: IOContext): Unit =
    withDBSession(io) { implicit session =>
      withSQL {
        delete
          .from(InformationRecord)
          .where
          .eq(column.id, entity.id)
      }.update.apply()
    }

}
