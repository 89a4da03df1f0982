/*
 * Reads and writes attribute rows through scalikejdbc, with each query method wrapping its body in
 * withDBSession using the implicit IOContext. create, save and destroy change rows. The finders
 * select by id, project or issue type, and the issue-type lookups go through the
 * attribute–issue-type link table. Two methods count rows for a project or for a whole space. The
 * aliases a, ait and p are shared by the query builders, and findAttributeByIssueType combines two
 * finders that each run their own query.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.{AttributeIssueTypeRecord, AttributeRecord, ProjectRecord}
import backlog.support.IOContext
import scalikejdbc._

object AttributeDao extends DaoOnJDBC {
  val a = AttributeRecord.syntax("a")
  val ait = AttributeIssueTypeRecord.syntax("ait")
  val p = ProjectRecord.syntax("p")

  def create(useIssueType: Boolean,
             projectId: Int,
             attributeTypeId: Int,
             required: Option[Boolean],
             label: String,
             description: String,
             propertyJson: String,
             displayOrder: Option[Int],
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime
            )(implicit io: IOContext) = withDBSession(io) { implicit session =>
    val r = AttributeRecord.column
    // The insert returns only the generated key, so the record handed back is built from the
    // arguments plus that key rather than reread from the table; any value the database itself
    // fills or changes is not reflected.
    val generatedKey = withSQL {
      insert.into(AttributeRecord).columns(
        r.useIssueType,
        r.projectId,
        r.attributeTypeId,
        r.required,
        r.label,
        r.description,
        r.propertyJson,
        r.displayOrder,
        r.createdUserId,
        r.created,
        r.updatedUserId,
        r.updated
      ).values(
          useIssueType,
          projectId,
          attributeTypeId,
          required,
          label,
          description,
          propertyJson,
          displayOrder,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.updateAndReturnGeneratedKey.apply
    AttributeRecord(
      generatedKey.toInt,
      useIssueType,
      projectId,
      attributeTypeId,
      required,
      label,
      description,
      propertyJson,
      displayOrder,
      createdUserId,
      created,
      updatedUserId,
      updated
    )
  }

  /**
   * Rewrites every column except id, createdUserId and created for the row with record.id. The
   * update count is discarded, so the same record is returned even when no row matched.
   */
  def save(record: AttributeRecord)(implicit io: IOContext) = withDBSession(io) { implicit session =>
    val r = AttributeRecord.column
    withSQL {
      update(AttributeRecord as a).set(
        r.useIssueType -> record.useIssueType,
        r.projectId -> record.projectId,
        r.attributeTypeId -> record.attributeTypeId,
        r.required -> record.required,
        r.label -> record.label,
        r.description -> record.description,
        r.propertyJson -> record.propertyJson,
        r.displayOrder -> record.displayOrder,
        r.updatedUserId -> record.updatedUserId,
        // bind the update time as a SQL timestamp
        r.updated.->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v =>
          (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant))
        })
      ).where.eq(a.id, record.id)
    }.update.apply
    record
  }

  /**
   * Deleting an id that has no row is not treated as an error; the affected-row count is dropped.
   */
  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val r = AttributeRecord.column
    withSQL {
      delete.from(AttributeRecord).where.eq(r.id, id)
    }.update.apply
  }

  /**
   * Returns None when no row has this id.
   */
  def find(id: Int)(implicit io: IOContext): Option[AttributeRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(AttributeRecord as a).where.eq(a.id, id)
    }.map(AttributeRecord(a.resultName)).single.apply
  }

  def findByIds(ids: Int*)(implicit io: IOContext): List[AttributeRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(AttributeRecord as a).where.in(a.id, ids)
    }.map(AttributeRecord(a.resultName)).list.apply
  }

  /**
   * Scoping by project means an existing id in another project also gives None.
   */
  def find(projectId: Int, id: Int)(implicit io: IOContext): Option[AttributeRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(AttributeRecord as a).where.eq(a.id, id).and.eq(a.projectId, projectId)
    }.map(AttributeRecord(a.resultName)).single.apply
  }

  def findByProjectId(projectId: Int)(implicit io: IOContext): List[AttributeRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(AttributeRecord as a).where.eq(a.projectId, projectId)
    }.map(AttributeRecord(a.resultName)).list.apply
  }

  def findByProjectIds(projectIds: Int*)(implicit io: IOContext): List[AttributeRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(AttributeRecord as a).where.in(a.projectId, projectIds)
    }.map(AttributeRecord(a.resultName)).list.apply
  }

  /**
   * Keeps only this project's rows whose useIssueType flag is false.
   */
  def findFreeAttribute(projectId: Int)(implicit io: IOContext): List[AttributeRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(AttributeRecord as a).where.eq(a.projectId, projectId).and.eq(a.useIssueType, false)
    }.map(AttributeRecord(a.resultName)).list.apply
  }

  /**
   * Starts from the link table, so the result has one entry per link row for the issue type. The
   * ait column is selected but ignored, because rows are mapped with a.resultName only.
   */
  def findByIssueType(issueTypeId: Int)(implicit io: IOContext): List[AttributeRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select(
        ait.result.attributeId,
        a.result.id,
        a.result.projectId,
        a.result.useIssueType,
        a.result.projectId,
        a.result.attributeTypeId,
        a.result.required,
        a.result.label,
        a.result.description,
        a.result.propertyJson,
        a.result.displayOrder,
        a.result.createdUserId,
        a.result.created,
        a.result.updatedUserId,
        a.result.updated
      )
        .from(AttributeIssueTypeRecord as ait)
        .leftJoin(AttributeRecord as a).on(a.id, ait.attributeId)
        .where.eq(ait.issueTypeId, issueTypeId)
    }.map(AttributeRecord(a.resultName)).list.apply
  }

  /**
   * Free attributes of the project come first, followed by those linked to the issue type, with no
   * removal of duplicates. For example, 2 free rows and 3 linked rows give a 5-element list.
   */
  def findAttributeByIssueType(projectId: Int, issueTypeId: Int)(implicit io: IOContext): List[AttributeRecord] = {
    findFreeAttribute(projectId) ::: findByIssueType(issueTypeId)
  }

  /**
   * The subquery limits the count to attributes whose project belongs to the space. count(*)
   * always yields exactly one row, so .get cannot fail; a space with no projects gives 0.
   */
  def countBySpaceId(spaceId: Int)(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    withSQL {
      select(sqls"count(*)").from(AttributeRecord as a)
        .where
        .in(a.projectId,
          select(sqls"id").from(ProjectRecord as p).where.eq(p.spaceId, spaceId)
        )
    }.map(rs => rs.int(1)).single.apply().get
  }

  /**
   * Counts the non-null ids of the project's attributes; a project without attributes yields 0.
   */
  def countByProjectId(projectId: Int)(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    withSQL {
      select(sqls"count(id)").from(AttributeRecord as a).where.eq(a.projectId, projectId)
    }.map(rs => rs.int(1)).single.apply().get
  }
}
