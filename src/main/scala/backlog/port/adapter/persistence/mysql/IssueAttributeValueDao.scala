/*
 * Reads and writes issue attribute value rows through scalikejdbc, with each method running in a
 * session that withDBSession opens from the implicit IOContext. The lookup joins values to their
 * issue attribute rows so it can filter by issue and by attribute ids. create inserts a row and
 * returns a record that carries the generated id. save overwrites the editable columns of an
 * existing row, matched by id, and destroy deletes a row by id. Neither create nor save reads the
 * row back: the record they return is built from, or is, what the caller passed in.
 */
package backlog.port.adapter.persistence.mysql

import java.time.{LocalDate, ZonedDateTime}

import scalikejdbc._
import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record._
import backlog.support.IOContext

object IssueAttributeValueDao extends DaoOnJDBC {

  /**
   * Query aliases; iav.resultName maps the selected columns back into IssueAttributeValueRecord.
   */
  val iav = IssueAttributeValueRecord.syntax("iav")
  val ia  = IssueAttributeRecord.syntax("ia")

  def findByIssueIdAndAttributeIds(issueId: Int,
                                   attributeIds: Seq[Int])(
      implicit io: IOContext): List[IssueAttributeValueRecord] = withDBSession(io) { implicit session =>
    // An empty id list returns an empty list at once, so no IN clause with an empty value list is
    // ever built.
    if (attributeIds.isEmpty)
      List()
    else {
      // The where clause tests ia columns, so value rows with no matching issue attribute row are
      // filtered out despite the left join.
      withSQL {
        select
          .from(IssueAttributeValueRecord as iav)
          .leftJoin(IssueAttributeRecord as ia)
          .on(iav.issueAttributeId, ia.id)
          .where
          .eq(ia.issueId, issueId)
          .and
          .in(ia.attributeId, attributeIds)
      }.map(IssueAttributeValueRecord(iav.resultName)).list().apply
    }
  }

  def create(
      issueAttributeId: Int,
      attributeId: Int,
      text: Option[String],
      date: Option[LocalDate],
      number: Option[Double],
      identity: Option[Int],
      createdUserId: Option[Int],
      created: ZonedDateTime,
      updatedUserId: Option[Int],
      updated: ZonedDateTime
  )(implicit io: IOContext): IssueAttributeValueRecord = withDBSession(io) { implicit session =>
    val column = IssueAttributeValueRecord.column
    // id is left out of the column list so the database assigns it; the key comes back as a Long
    // and is narrowed with toInt below.
    val generatedKey = withSQL {
      insert
        .into(IssueAttributeValueRecord)
        .columns(
          column.issueAttributeId,
          column.attributeId,
          column.text,
          column.date,
          column.number,
          column.identity,
          column.createdUserId,
          column.created,
          column.updatedUserId,
          column.updated
        )
        .values(
          issueAttributeId,
          attributeId,
          text,
          date,
          number,
          identity,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.updateAndReturnGeneratedKey.apply

    IssueAttributeValueRecord(
      id = generatedKey.toInt,
      issueAttributeId = issueAttributeId,
      attributeId = attributeId,
      text = text,
      date = date,
      number = number,
      identity = identity,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated
    )
  }

  def save(record: IssueAttributeValueRecord)(
      implicit io: IOContext): IssueAttributeValueRecord = withDBSession(io) { implicit session =>
    // binders for the java.time values written by the update
    implicit val localDateBinder: ParameterBinderFactory[LocalDate] =
      ParameterBinderFactory[LocalDate] { v => (ps, idx) => ps.setDate(idx, java.sql.Date.valueOf(v)) }
    implicit val zonedDateTimeBinder: ParameterBinderFactory[ZonedDateTime] =
      // Stored as the instant, so the zone of the ZonedDateTime is not written.
      ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, java.sql.Timestamp.from(v.toInstant)) }
    val column = IssueAttributeValueRecord.column
    withSQL {
      // created and createdUserId are not in the set list, so the creation fields keep their
      // stored values.
      update(IssueAttributeValueRecord as iav)
        .set(
          column.issueAttributeId -> record.issueAttributeId,
          column.attributeId      -> record.attributeId,
          column.text             -> record.text,
          column.date             -> record.date,
          column.number           -> record.number,
          column.identity         -> record.identity,
          column.updatedUserId    -> record.updatedUserId,
          column.updated          -> record.updated
        )
        .where
        .eq(column.id, record.id)
    }.update().apply
    // The affected row count is ignored, so an unknown id changes nothing and the record is still
    // returned.
    record
  }

  /**
   * A missing id deletes nothing and raises no error.
   */
  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = IssueAttributeValueRecord.column
    withSQL {
      delete
        .from(IssueAttributeValueRecord)
        .where
        .eq(column.id, id)
    }.update.apply
  }

}
