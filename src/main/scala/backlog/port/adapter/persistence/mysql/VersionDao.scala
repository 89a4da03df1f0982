/*
 * VersionDao reads and writes version rows, and the issue links that point at them, through
 * scalikejdbc. Every method runs inside withDBSession with the caller's IOContext and builds its
 * SQL from the shared aliases v, im and iv. Reads map each row with VersionRecord(v.resultName),
 * so the version table must always appear under alias v. Writes use the unaliased
 * VersionRecord.column. The object keeps no state besides these aliases.
 */
package backlog
package port.adapter.persistence.mysql

import java.time.{ LocalDate, LocalTime, ZoneId, ZonedDateTime }
import scalikejdbc._
import support._
import port.adapter.persistence.record._
import infrastructure.jdbc.DaoOnJDBC

object VersionDao extends DaoOnJDBC {

  /**
   * Alias for the version table. Every finder maps rows through v.resultName, so any query that
   * selects versions under a different alias would not map correctly.
   */
  val v = VersionRecord.syntax("v")

  /**
   * Alias for the issue-milestone link table, used only by findIssueMilestoneByIssueId.
   */
  val im = IssueMilestoneRecord.syntax("im")

  /**
   * Alias for the issue-version link table, used only by findIssueVersionByIssueId.
   */
  val iv = IssueVersionRecord.syntax("iv")

  def find(id: Int)(implicit io: IOContext): Option[VersionRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(VersionRecord.as(v))
        .where.eq(v.field("id"), id)
    }.map(VersionRecord(v.resultName)).single.apply()
  }

  /**
   * The extra projectId condition makes this return None when the id exists but belongs to another
   * project.
   */
  def find(projectId: Int, id: Int)(implicit io: IOContext): Option[VersionRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(VersionRecord.as(v))
        .where.eq(v.field("id"), id)
        .and.eq(v.field("projectId"), projectId)
    }.map(VersionRecord(v.resultName)).single.apply()
  }

  /**
   * Ids that match nothing, or that belong to another project, are left out of the result without
   * an error. Rows come back sorted by displayOrder, with ties broken by id.
   */
  def findByIds(projectId: Int, ids: Seq[Int])(implicit io: IOContext): List[VersionRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(VersionRecord.as(v))
        .where.in(v.field("id"), ids)
        .and.eq(v.field("projectId"), projectId)
        .orderBy(v.field("displayOrder").asc, v.field("id").asc)
    }.map(VersionRecord(v.resultName)).list.apply()
  }

  def findByProjectId(projectId: Int)(implicit io: IOContext): List[VersionRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(VersionRecord.as(v))
        .where.eq(v.field("projectId"), projectId)
        .orderBy(v.field("displayOrder").asc, v.field("id").asc)
    }.map(VersionRecord(v.resultName)).list.apply()
  }

  /**
   * Starts from the link rows for the issue and joins each linkId to a version id. The result has
   * one record per link row, in version displayOrder and then id order.
   */
  def findIssueMilestoneByIssueId(issueId: Int)(implicit io: IOContext): List[VersionRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(IssueMilestoneRecord.as(im))
        .leftJoin(VersionRecord.as(v)).on(im.field("linkId"), v.field("id"))
        .where.eq(im.field("issueId"), issueId)
        .orderBy(v.field("displayOrder").asc, v.field("id").asc)
    }.map(VersionRecord(v.resultName)).list.apply()
  }

  /**
   * Same shape as findIssueMilestoneByIssueId, but reads the issue-version link table.
   */
  def findIssueVersionByIssueId(issueId: Int)(implicit io: IOContext): List[VersionRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(IssueVersionRecord.as(iv))
        .leftJoin(VersionRecord.as(v)).on(iv.field("linkId"), v.field("id"))
        .where.eq(iv.field("issueId"), issueId)
        .orderBy(v.field("displayOrder").asc, v.field("id").asc)
    }.map(VersionRecord(v.resultName)).list.apply()
  }

  /**
   * Selects unarchived versions with both dates set whose span covers the given window. Example:
   * with startDate on the 10th and reverseBufferDate on the 3rd, a version that starts on the 1st
   * and has its reference date on the 5th matches. One that starts on the 11th does not.
   */
  def findActiveMilestoneByProjectId(projectId: Int, startDate: LocalDate, reverseBufferDate: LocalDate)(implicit io: IOContext): List[VersionRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(VersionRecord.as(v))
        .where.eq(v.field("projectId"), projectId)
        .and.isNotNull(v.field("startDate"))
        .and.isNotNull(v.field("referenceDate"))
        .and.le(v.field("startDate"), startDate)
        .and.ge(v.field("referenceDate"), reverseBufferDate)
        .and.eq(v.field("archived"), false)
        .orderBy(v.field("referenceDate").asc)
    }.map(VersionRecord(v.resultName)).list.apply()
  }

  /**
   * The optional columns default to None, so a caller must pass only name, archived and the audit
   * fields.
   */
  def create(
    name: String,
    projectId: Option[Int] = None,
    description: Option[String] = None,
    startDate: Option[LocalDate] = None,
    referenceDate: Option[LocalDate] = None,
    displayOrder: Option[Int] = None,
    archived: Boolean,
    createdUserId: Option[Int],
    created: ZonedDateTime,
    updatedUserId: Option[Int],
    updated: ZonedDateTime
  )(implicit io: IOContext): VersionRecord =
    withDBSession(io) { implicit session =>
      val column = VersionRecord.column
      // The generated key is read back as a Long and narrowed to Int for the record id.
      val generatedKey = withSQL {
        insert.into(VersionRecord).columns(
          column.field("name"),
          column.field("projectId"),
          column.field("description"),
          column.field("startDate"),
          column.field("referenceDate"),
          column.field("displayOrder"),
          column.field("archived"),
          column.field("createdUserId"),
          column.field("created"),
          column.field("updatedUserId"),
          column.field("updated")
        ).values(
          name,
          projectId,
          description,
          startDate,
          referenceDate,
          displayOrder,
          archived,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      }.updateAndReturnGeneratedKey.apply()

      // Dates are turned into midnight in the system time zone
      VersionRecord(
        id = generatedKey.toInt,
        name = name,
        projectId = projectId,
        description = description,
        startDate = startDate.map(ZonedDateTime.of(_, LocalTime.MIDNIGHT, ZoneId.systemDefault())),
        referenceDate = referenceDate.map(ZonedDateTime.of(_, LocalTime.MIDNIGHT, ZoneId.systemDefault())),
        displayOrder = displayOrder,
        archived = archived,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }

  /**
   * Writes every column except createdUserId and created, matching on record.id. If no row has
   * that id, nothing changes and no error is raised. The returned value is the argument itself,
   * not a fresh read from the table.
   */
  def save(record: VersionRecord)(implicit io: IOContext): VersionRecord = withDBSession(io) { implicit session =>
    val column = VersionRecord.column
    withSQL {
      update(VersionRecord.as(v)).set(
        column.field("id") -> record.id,
        column.field("name") -> record.name,
        column.field("projectId") -> record.projectId,
        column.field("description") -> record.description,
        column.field("startDate") -> record.startDate,
        column.field("referenceDate") -> record.referenceDate,
        column.field("displayOrder") -> record.displayOrder,
        column.field("archived") -> record.archived,
        column.field("updatedUserId") -> record.updatedUserId,
        column.field("updated") -> record.updated
      ).where.eq(column.field("id"), record.id)
    }.update.apply()
    record
  }

  /**
   * Deletes the row with this id. The affected-row count is discarded, so a missing id passes
   * silently.
   */
  def remove(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = VersionRecord.column
    withSQL { delete.from(VersionRecord).where.eq(column.field("id"), id) }.update.apply()
  }
}
