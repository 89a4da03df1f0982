/*
 * Reads and writes issue-attribute rows, each linking an issue id to an attribute id with creator
 * and updater audit columns, through scalikejdbc's query DSL. Every method runs its statement
 * inside withDBSession with the caller's implicit IOContext. The alias ia serves the read queries,
 * while writes name columns without it. create returns a record carrying the database-generated
 * id, which find, save and destroy then use as the key.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.{PreparedStatement, Timestamp}
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.IssueAttributeRecord
import backlog.support.IOContext
import scalikejdbc._

object IssueAttributeDao extends DaoOnJDBC {
  val ia = IssueAttributeRecord.syntax("ia")

  /**
   * single() gives None when no row has this id, and scalikejdbc raises an error if more than one
   * row matches.
   */
  def find(id: Int)(implicit io: IOContext): Option[IssueAttributeRecord] = {
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(IssueAttributeRecord as ia)
          .where
          .eq(ia.field("id"), id)
      }.map(rs => IssueAttributeRecord(ia.resultName)(rs)).single().apply()
    }
  }

  /**
   * Only the issueId column is selected, so rs.int(1) reads it; the list is empty when nothing
   * matches and holds one entry per matching row.
   */
  def findIssueIdByAttributeId(attributeId: Int)(implicit io: IOContext): List[Int] = withDBSession(io) {
    implicit session =>
      withSQL {
        select(ia.result.field("issueId"))
          .from(IssueAttributeRecord as ia)
          .where
          .eq(ia.field("attributeId"), attributeId)
      }.map(rs => rs.int(1)).list.apply()
  }

  def create(issueId: Int, attributeId: Int, createdUserId: Option[Int], created: ZonedDateTime, updatedUserId: Option[Int], updated: ZonedDateTime)(implicit
      io: IOContext
  ): IssueAttributeRecord = withDBSession(io) { implicit session =>
    val column = IssueAttributeRecord.column
    // The generated key comes back as a Long and is narrowed with toInt to fill the record's id.
    val generatedKey = withSQL {
      insert
        .into(IssueAttributeRecord)
        .columns(
          column.field("issueId"),
          column.field("attributeId"),
          column.field("createdUserId"),
          column.field("created"),
          column.field("updatedUserId"),
          column.field("updated")
        )
        .values(
          issueId,
          attributeId,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.updateAndReturnGeneratedKey.apply()
    IssueAttributeRecord(
      id = generatedKey.toInt,
      issueId = issueId,
      attributeId = attributeId,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated
    )
  }

  def save(
      record: IssueAttributeRecord
  )(implicit io: IOContext): IssueAttributeRecord = withDBSession(io) { implicit session =>
    val column = IssueAttributeRecord.column
    withSQL {
      // Only the two link ids and the update audit columns change, so created and createdUserId
      // keep their stored values. The row count is discarded, and the given record is returned
      // even when no row has its id.
      update(IssueAttributeRecord as ia)
        .set(
          column.field("issueId") -> record.issueId,
          column.field("attributeId") -> record.attributeId,
          column.field("updatedUserId") -> record.updatedUserId,
          // bind the ZonedDateTime as a JDBC timestamp
          column.field("updated").->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v =>
            (ps: PreparedStatement, idx: Int) => ps.setTimestamp(idx, Timestamp.from(v.toInstant))
          })
        )
        .where
        .eq(column.field("id"), record.id)
    }.update().apply()
    record
  }

  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = IssueAttributeRecord.column
    withSQL {
      delete
        .from(IssueAttributeRecord)
        .where
        .eq(column.field("id"), id)
    }.update().apply()
  }

  /**
   * Deletes every row for the issue in one statement; when none match, nothing happens and no
   * error is raised.
   */
  def destroyByIssueId(issueId: Int)(implicit io: IOContext): Unit =
    withDBSession(io) { implicit session =>
      val column = IssueAttributeRecord.column
      withSQL {
        delete
          .from(IssueAttributeRecord)
          .where
          .eq(column.field("issueId"), issueId)
      }.update().apply()
    }
}
