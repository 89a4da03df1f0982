/*
 * Reads and writes rows that link attributes to issue types through scalikejdbc, and each call
 * runs inside withDBSession for the given IOContext. A row is identified by its attributeId and
 * issueTypeId pair, and save and destroy match on that pair. Reads map result columns through
 * AttributeIssueTypeRecord's resultName, while writes address the table's columns directly.
 * Methods that take a sequence of ids skip the database when it is empty.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.{AttributeIssueTypeRecord, AttributeRecord}
import backlog.support.IOContext
import scalikejdbc._

object AttributeIssueTypeDao extends DaoOnJDBC {

  /**
   * Table aliases used in the generated SQL; ait also supplies the resultName mapping for every
   * read.
   */
  val ait = AttributeIssueTypeRecord.syntax("ait")
  val a = AttributeRecord.syntax("a")

  def findByAttributeId(id: Int,
                        io: IOContext): List[AttributeIssueTypeRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select.from(AttributeIssueTypeRecord as ait)
          .where
          .eq(ait.attributeId, id)
      }.map(AttributeIssueTypeRecord(ait.resultName)(_)).list().apply()
    }

  /**
   * Returns Nil without a query when ids is empty, since an IN clause needs at least one value.
   */
  def findByAttributeIds(ids: Seq[Int],
                         io: IOContext): List[AttributeIssueTypeRecord] =
    withDBSession(io) { implicit session =>
      if (ids.isEmpty) Nil
      else
        withSQL {
          select
            .from(AttributeIssueTypeRecord as ait)
            .where
            .in(ait.attributeId, ids)
        }.map(AttributeIssueTypeRecord(ait.resultName)).list().apply()
    }

  /**
   * The join only filters by project. A link whose attribute row is missing has a null projectId
   * and fails the projectId test, so the left join behaves like an inner join here. Only ait
   * columns are selected, so the attribute's columns never reach the mapping.
   */
  def findByIssueTypeId(projectId: Int,
                        issueTypeId: Int,
                        io: IOContext): List[AttributeIssueTypeRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select(ait.result.*).from(AttributeIssueTypeRecord as ait)
          .leftJoin(AttributeRecord as a)
          .on(ait.attributeId, a.id)
          .where
          .eq(ait.issueTypeId, issueTypeId)
          .and
          .eq(a.projectId, projectId)
      }.map(AttributeIssueTypeRecord(ait.resultName)).list().apply()
    }

  /**
   * Returns a record built from the arguments rather than read back after the insert, so any
   * database defaults or conversions are not reflected in it.
   */
  def create(attributeId: Int,
             issueTypeId: Int,
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime,
             io: IOContext): AttributeIssueTypeRecord =
    withDBSession(io) { implicit session =>
      val column = AttributeIssueTypeRecord.column
      withSQL {
        insert.into(AttributeIssueTypeRecord)
          .columns(
            column.attributeId,
            column.issueTypeId,
            column.createdUserId,
            column.created,
            column.updatedUserId,
            column.updated
          )
          .values(attributeId, issueTypeId, createdUserId, created, updatedUserId, updated)
      }.update().apply()
      AttributeIssueTypeRecord(attributeId, issueTypeId, createdUserId, created, updatedUserId, updated)
    }

  /**
   * The WHERE clause matches the same attributeId and issueTypeId that are set, so only
   * updatedUserId and updated actually change. If the pair is absent, zero rows change and the
   * record is still returned.
   */
  def save(record: AttributeIssueTypeRecord,
           io: IOContext): AttributeIssueTypeRecord = {
    withDBSession(io) { implicit session =>
      val column = AttributeIssueTypeRecord.column
      withSQL {
        update(AttributeIssueTypeRecord as ait)
          .set(
            column.attributeId -> record.attributeId,
            column.issueTypeId -> record.issueTypeId,
            column.updatedUserId -> record.updatedUserId,
            // bind the timestamp through its instant
            column.updated.->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v =>
              (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant))
            })
          )
          .where
          .eq(ait.attributeId, record.attributeId)
          .and
          .eq(ait.issueTypeId, record.issueTypeId)
      }.update().apply()
      record
    }
  }

  /**
   * Moves links of the given attributes from oldIssueTypeId to newIssueTypeId. For example,
   * attributeIds 1 and 2 with old 5 and new 7 rewrite only the rows (1,5) and (2,5); rows on other
   * issue types are untouched.
   */
  def updateIssueTypeId(attributeIds: Seq[Int],
                        oldIssueTypeId: Int,
                        newIssueTypeId: Int,
                        io: IOContext): Unit =
    withDBSession(io) { implicit session =>
      val column = AttributeIssueTypeRecord.column
      // Skipped for an empty list, for the same IN-clause reason as findByAttributeIds.
      if (attributeIds.nonEmpty)
        withSQL {
          update(AttributeIssueTypeRecord as ait)
            .set(column.issueTypeId -> newIssueTypeId)
            .where
            .in(column.attributeId, attributeIds)
            .and
            .eq(column.issueTypeId, oldIssueTypeId)
        }.update().apply()
    }

  /**
   * Deletes the single link matching the record's pair; the record's other fields are not
   * compared.
   */
  def destroy(record: AttributeIssueTypeRecord, io: IOContext): Unit =
    withDBSession(io) { implicit session =>
      val column = AttributeIssueTypeRecord.column
      withSQL {
        delete.from(AttributeIssueTypeRecord)
          .where
          .eq(column.attributeId, record.attributeId)
          .and
          .eq(column.issueTypeId, record.issueTypeId)
      }.update().apply()
    }

  /**
   * Removes every link of one attribute, whatever its issue type.
   */
  def destroyByAttributeId(attributeId: Int, io: IOContext): Unit =
    withDBSession(io) { implicit session =>
      val column = AttributeIssueTypeRecord.column
      withSQL {
        delete.from(AttributeIssueTypeRecord)
          .where
          .eq(column.attributeId, attributeId)
      }.update().apply()
    }

}
