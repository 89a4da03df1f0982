/*
 * Reads and writes component rows through scalikejdbc, running each operation inside withDBSession
 * on the caller's IOContext. The lookups return ComponentRecord values sorted by display order and
 * then by id. The issue lookup reaches components through the issue-component link table. create
 * inserts a row and builds the record from the generated key, save updates a row by id, and
 * destroy deletes a row by id.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.{ ComponentRecord, IssueComponentRecord }
import backlog.support.IOContext
import scalikejdbc._

object ComponentDao extends DaoOnJDBC {
  /**
   * Every query shares these aliases, and the resultName columns mapped by each query must come
   * from the same alias used in its from or join.
   */
  val c  = ComponentRecord.syntax("c")
  val ic = IssueComponentRecord.syntax("ic")

  /**
   * Matching on both id and projectId means an id that belongs to another project gives None.
   */
  def find(projectId: Int, id: Int)(implicit io: IOContext): Option[ComponentRecord] =
    withDBSession(io) { implicit dbSession =>
      withSQL {
        select
          .from(ComponentRecord as c)
          .where
          .eq(c.id, id)
          .and
          .eq(c.projectId, projectId)
      }.map(ComponentRecord(c.resultName)).single().apply()
    }

  /**
   * Ids that are not in projectId are left out without any error, so the list can be shorter than
   * ids.
   */
  def findByIds(projectId: Int, ids: Seq[Int])(implicit io: IOContext): List[ComponentRecord] =
    withDBSession(io) { implicit dbSession =>
      withSQL {
        select
          .from(ComponentRecord as c)
          .where
          .in(c.id, ids)
          .and
          .eq(c.projectId, projectId)
          .orderBy(c.displayOrder.asc, c.id.asc)
      }.map(ComponentRecord(c.resultName)).list().apply()
    }

  def findByProjectId(projectId: Int)(implicit io: IOContext): List[ComponentRecord] =
    withDBSession(io) { implicit dbSession =>
      withSQL {
        select
          .from(ComponentRecord as c)
          .where
          .eq(c.projectId, projectId)
          .orderBy(c.displayOrder.asc, c.id.asc)
      }.map(ComponentRecord(c.resultName)).list().apply()
    }

  /**
   * Starts from the link rows for the issue and left-joins each one to its component through
   * linkId, so the result follows the issue's links.
   */
  def findByIssueId(issueId: Int)(implicit io: IOContext): List[ComponentRecord] =
    withDBSession(io) { implicit dbSession =>
      withSQL {
        select
          .from(IssueComponentRecord as ic)
          .leftJoin(ComponentRecord as c)
          .on(ic.linkId, c.id)
          .where
          .eq(ic.issueId, issueId)
          .orderBy(c.displayOrder.asc, c.id.asc)
      }.map(ComponentRecord(c.resultName)).list().apply()
    }

  def create(name: String,
             projectId: Int,
             displayOrder: Option[Int],
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit io: IOContext): ComponentRecord =
    withDBSession(io) { implicit dbSession =>
      val column = ComponentRecord.column
      // The generated key comes back as a Long and is narrowed with toInt; the other fields of the
      // returned record are echoed from the arguments rather than reread.
      val generatedKey = withSQL {
        insert
          .into(ComponentRecord)
          .columns(
            column.name,
            column.projectId,
            column.displayOrder,
            column.createdUserId,
            column.created,
            column.updatedUserId,
            column.updated
          )
          .values(name, projectId, displayOrder, createdUserId, created, updatedUserId, updated)
      }.updateAndReturnGeneratedKey().apply()

      ComponentRecord(
        id = generatedKey.toInt,
        name = name,
        projectId = projectId,
        displayOrder = displayOrder,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }

  /**
   * created and createdUserId are not in the set list, so save never changes them; the record is
   * returned as passed, and the update count is not checked.
   */
  def save(record: ComponentRecord)(implicit io: IOContext): ComponentRecord =
    withDBSession(io) { implicit dbSession =>
      val column = ComponentRecord.column
      withSQL {
        update(ComponentRecord as c)
          .set(
            column.name -> record.name,
            column.projectId -> record.projectId,
            column.displayOrder -> record.displayOrder,
            column.updatedUserId -> record.updatedUserId,
            // bind the timestamp from the instant of the zoned date time
            column.updated.->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
              // Timestamp.from(toInstant) keeps only the instant, so two values in different zones
              // that name the same moment are stored alike.
              ps.setTimestamp(idx, Timestamp.from(v.toInstant))
            })
          )
          .where
          .eq(column.id, record.id)
      }.update().apply()

      record
    }

  def destroy(id: Int)(implicit io: IOContext): Unit =
    withDBSession(io) { implicit dbSession =>
      val column = ComponentRecord.column
      withSQL {
        // Deletes by id alone, with no project filter, and leaves link rows in the issue-component
        // table untouched.
        delete.from(ComponentRecord).where.eq(column.id, id)
      }.update().apply()
    }

}
