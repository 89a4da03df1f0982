/*
 * Reads and writes issue-type rows through the scalikejdbc query DSL, mapping each row to an
 * IssueTypeRecord. Every method runs its statement inside withDBSession with the caller's
 * IOContext. Queries share the alias it, whose resultName drives the row mapping, while insert,
 * update and delete name columns through IssueTypeRecord.column. Both list queries sort by
 * displayOrder, then id.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.IssueTypeRecord
import backlog.support.IOContext
import scalikejdbc._

object IssueTypeDao extends DaoOnJDBC {
  /**
   * Looks up by id alone; single() yields None when no row matches.
   */
  def find(id: Int)(implicit io: IOContext): Option[IssueTypeRecord] =
    withDBSession(io) { implicit s =>
      withSQL {
        select.from(IssueTypeRecord as it).where.eq(it.field("id"), id)
      }.map(IssueTypeRecord(it.resultName)(_)).single().apply()
    }

  /**
   * Like find(id), but the row must also belong to projectId, so an id from another project yields
   * None.
   */
  def find(projectId: Int, id: Int)(implicit io: IOContext): Option[IssueTypeRecord] =
    withDBSession(io) { implicit s =>
      withSQL {
        select
          .from(IssueTypeRecord as it)
          .where
          .eq(it.field("id"), id)
          .and
          .eq(it.field("projectId"), projectId)
      }.map(IssueTypeRecord(it.resultName)(_)).single().apply()
    }

  /**
   * Returns only the ids that exist, in display order rather than the order given. Ties in
   * displayOrder fall back to id: two rows with displayOrder 1 and ids 7 and 3 come back as 3,
   * then 7.
   */
  def findByIds(ids: Seq[Int])(implicit io: IOContext): List[IssueTypeRecord] =
    withDBSession(io) { implicit s =>
      withSQL {
        select
          .from(IssueTypeRecord as it)
          .where
          .in(it.field("id"), ids)
          .orderBy(it.field("displayOrder").asc, it.field("id").asc)
      }.map(IssueTypeRecord(it.resultName)(_)).list().apply()
    }

  def findByProjectId(projectId: Int)(implicit io: IOContext): List[IssueTypeRecord] =
    withDBSession(io) { implicit s =>
      withSQL {
        select
          .from(IssueTypeRecord as it)
          .where
          .eq(it.field("projectId"), projectId)
          .orderBy(it.field("displayOrder").asc, it.field("id").asc)
      }.map(IssueTypeRecord(it.resultName)(_)).list().apply()
    }

  /**
   * Alias shared by the select and update statements. IssueTypeRecord(it.resultName) reads each
   * row's columns through it.
   */
  val it: QuerySQLSyntaxProvider[SQLSyntaxSupport[IssueTypeRecord], IssueTypeRecord] = IssueTypeRecord.syntax("it")

  def create(
    projectId: Int,
    name: String,
    displayOrder: Option[Int],
    color: String,
    createdUserId: Option[Int],
    created: ZonedDateTime,
    updatedUserId: Option[Int],
    updated: ZonedDateTime
  )(implicit io: IOContext): IssueTypeRecord = withDBSession(io) { implicit s =>
    val c        = IssueTypeRecord.column
    // The database assigns the id. The generated key comes back as a Long and is narrowed with
    // toInt for the returned record.
    val entityId = withSQL {
      insert
        .into(IssueTypeRecord)
        .columns(
          c.field("projectId"),
          c.field("name"),
          c.field("displayOrder"),
          c.field("color"),
          c.field("createdUserId"),
          c.field("created"),
          c.field("updatedUserId"),
          c.field("updated")
        )
        .values(
          projectId,
          name,
          displayOrder,
          color,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.updateAndReturnGeneratedKey().apply()

    // The returned record echoes the arguments plus the new id; nothing is read back from the
    // table.
    IssueTypeRecord(
      id = entityId.toInt,
      projectId = projectId,
      name = name,
      displayOrder = displayOrder,
      color = color,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated
    )
  }

  /**
   * Overwrites the row whose id is record.id, leaving created and createdUserId untouched. The
   * record is returned as given, whether or not a row matched.
   */
  def save(record: IssueTypeRecord)(implicit io: IOContext): IssueTypeRecord = withDBSession(io) { implicit s =>
    val c = IssueTypeRecord.column
    withSQL {
      update(IssueTypeRecord as it)
        .set(
          c.field("id") -> record.id,
          c.field("projectId") -> record.projectId,
          c.field("name") -> record.name,
          c.field("displayOrder") -> record.displayOrder,
          c.field("color") -> record.color,
          c.field("updatedUserId") -> record.updatedUserId,
          // bind the ZonedDateTime as a JDBC timestamp of its instant
          c.field("updated").->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
            ps.setTimestamp(idx, Timestamp.from(v.toInstant))
          })
        )
        .where
        .eq(c.field("id"), record.id)
    }.update().apply()
    record
  }

  /**
   * Deletes by id. An id with no row affects nothing and raises no error.
   */
  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit s =>
    val c = IssueTypeRecord.column
    withSQL {
      delete.from(IssueTypeRecord).where.eq(c.field("id"), id)
    }.update().apply()
  }

}
