/*
 * Reads and writes pull request rows with scalikejdbc's query DSL, and each method runs in a
 * session opened from the IOContext by withDBSession. The select methods share the "pr" alias and
 * turn rows into PullRequestRecord through its result names. findByQuery and countByQuery build
 * the same optional filters, so a page of results and its total describe the same set of rows.
 * create inserts a row and builds the record around the generated key, save overwrites every
 * column of the row with the record's id, and destroy deletes that row.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime
import backlog.domain.model.pullrequest.PullRequestStatus
import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.PullRequestRecord
import backlog.support.IOContext
import scalikejdbc._

object PullRequestDao extends DaoOnJDBC {

  /**
   * single() yields None when no row has this id, and scalikejdbc throws if more than one row
   * matches.
   */
  def find(id: Int)(implicit io: IOContext): Option[PullRequestRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(PullRequestRecord as pr).where.eq(pr.field("id"), id)
    }.map(PullRequestRecord(pr.resultName)).single().apply()
  }

  /**
   * Rows come back in whatever order the database returns them, because no orderBy is set. Ids
   * with no row are skipped without error.
   */
  def findByIds(ids: Seq[Int])(implicit io: IOContext): List[PullRequestRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(PullRequestRecord as pr).where.in(pr.field("id"), ids)
    }.map(PullRequestRecord(pr.resultName)).list().apply()
  }

  /**
   * Looks up a pull request by its number within one repository. If that pair matched several
   * rows, single() would throw instead of picking one.
   */
  def findByNumber(repositoryId: Int, number: Int)(implicit io: IOContext): Option[PullRequestRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(PullRequestRecord as pr)
        .where
        .eq(pr.field("repositoryId"), repositoryId)
        .and
        .eq(pr.field("number"), number)
    }.map(PullRequestRecord(pr.resultName)).single().apply()
  }

  /**
   * Only rows whose statusId equals PullRequestStatus.Open.id are kept. The round bracket groups
   * the OR. Without it, AND binds tighter, and the clause would match any pull request the user
   * created, whatever its project or status.
   */
  def findOpenByCreatedOrAssigned(userId: Int, projectIds: Seq[Int])(implicit io: IOContext): List[PullRequestRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(PullRequestRecord as pr)
        .where
        .in(pr.field("projectId"), projectIds)
        .and
        .eq(pr.field("statusId"), PullRequestStatus.Open.id)
        .and
        .withRoundBracket(
          x => x.eq(pr.field("assignerId"), userId).or.eq(pr.field("createdUserId"), userId)
        )
    }.map(PullRequestRecord(pr.resultName)).list().apply()
  }

  /**
   * Sorting by ascending id puts the lowest id first.
   */
  def getPullRequestByProjectIdAndIssueId(projectId: Int, issueId: Int)(implicit io: IOContext): List[PullRequestRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(PullRequestRecord as pr)
        .where
        .eq(pr.field("projectId"), projectId)
        .and
        .eq(pr.field("issueId"), issueId)
        .orderBy(pr.field("id").asc)
    }.map(PullRequestRecord(pr.resultName)).list().apply()
  }

  /**
   * Each empty filter list adds no condition, because and(None) appends nothing, and each
   * non-empty list becomes an IN clause. For example, statusId = List(1, 2) with the other lists
   * empty gives "repositoryId = ? and statusId in (1, 2)". The assigneeId list filters the
   * assignerId column. Results are ordered by id so that paging stays stable, and a missing offset
   * starts at row 0.
   */
  def findByQuery(
    repositoryId: Int,
    statusId: List[Int],
    assigneeId: List[Int],
    issueId: List[Int],
    createdUserId: List[Int],
    offset: Option[Int] = None,
    count: Int)(implicit io: IOContext): List[PullRequestRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(PullRequestRecord as pr)
        .where
        .eq(pr.field("repositoryId"), repositoryId)
        .and(statusId.isEmpty match {
          case true => None
          case false => Some(sqls.in(pr.field("statusId"), statusId))
        })
        .and(assigneeId.isEmpty match {
          case true => None
          case false => Some(sqls.in(pr.field("assignerId"), assigneeId))
        })
        .and(issueId.isEmpty match {
          case true => None
          case false => Some(sqls.in(pr.field("issueId"), issueId))
        })
        .and(createdUserId.isEmpty match {
          case true => None
          case false => Some(sqls.in(pr.field("createdUserId"), createdUserId))
        })
        .orderBy(pr.field("id").asc)
        .limit(count).offset(offset.getOrElse(0))
    }.map(PullRequestRecord(pr.resultName)).list().apply()
  }

  /**
   * Builds the same WHERE clause as findByQuery but with no ordering or limit, so it returns the
   * total number of matching rows. A count(id) query returns exactly one row, so the .get on the
   * single result succeeds even when nothing matches, giving 0.
   */
  def countByQuery(
    repositoryId: Int,
    statusId: List[Int],
    assigneeId: List[Int],
    issueId: List[Int],
    createdUserId: List[Int],
    offset: Option[Int] = None,
    count: Int)(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    withSQL {
      select(sqls"count(id)")
        .from(PullRequestRecord as pr)
        .where
        .eq(pr.field("repositoryId"), repositoryId)
        .and(statusId.isEmpty match {
          case true => None
          case false => Some(sqls.in(pr.field("statusId"), statusId))
        })
        .and(assigneeId.isEmpty match {
          case true => None
          case false => Some(sqls.in(pr.field("assignerId"), assigneeId))
        })
        .and(issueId.isEmpty match {
          case true => None
          case false => Some(sqls.in(pr.field("issueId"), issueId))
        })
        .and(createdUserId.isEmpty match {
          case true => None
          case false => Some(sqls.in(pr.field("createdUserId"), createdUserId))
        })
    }.map(rs => rs.int(1)).single().apply().get
  }

  /**
   * Unlike findOpenByCreatedOrAssigned, this has no status condition, so it counts pull requests
   * in every status. roundBracket keeps the assigner-or-creator OR inside the project condition.
   */
  def countByCreatedOrAssigned(userId: Int, projectIds: List[Int])(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    withSQL {
      select(sqls"count(id)")
        .from(PullRequestRecord as pr)
        .where
        .in(pr.field("projectId"), projectIds)
        .and.roundBracket(
          sqls.eq(pr.field("assignerId"), userId).or.eq(pr.field("createdUserId"), userId)
        )
    }.map(_.int(1)).single().apply().get
  }

  /**
   * Optional arguments left as None are written as SQL NULL. createdUserId and updatedUserId have
   * no default, so callers must pass them explicitly even when they are None.
   */
  def create(
    projectId: Int,
    repositoryId: Int,
    number: Int,
    summary: String,
    description: String,
    base: String,
    branch: String,
    statusId: Int,
    assignerId: Option[Int] = None,
    issueId: Option[Int] = None,
    mergeCommit: Option[String] = None,
    baseCommit: Option[String] = None,
    branchCommit: Option[String] = None,
    closedAt: Option[ZonedDateTime] = None,
    mergedAt: Option[ZonedDateTime] = None,
    createdUserId: Option[Int],
    created: ZonedDateTime,
    updatedUserId: Option[Int],
    updated: ZonedDateTime)(implicit io: IOContext): PullRequestRecord = withDBSession(io) { implicit session =>
    // The plain column names are used here rather than the "pr" alias, because the columns in an
    // INSERT or UPDATE are not qualified by a table alias.
    val column = PullRequestRecord.column
    // updateAndReturnGeneratedKey returns the new row's id as a Long, which is narrowed with toInt
    // below.
    val generatedKey = withSQL {
      insert.into(PullRequestRecord).columns(
        column.field("projectId"),
        column.field("repositoryId"),
        column.field("number"),
        column.field("summary"),
        column.field("description"),
        column.field("base"),
        column.field("branch"),
        column.field("statusId"),
        column.field("assignerId"),
        column.field("issueId"),
        column.field("mergeCommit"),
        column.field("baseCommit"),
        column.field("branchCommit"),
        column.field("closedAt"),
        column.field("mergedAt"),
        column.field("createdUserId"),
        column.field("created"),
        column.field("updatedUserId"),
        column.field("updated")
      ).values(
          projectId,
          repositoryId,
          number,
          summary,
          description,
          base,
          branch,
          statusId,
          assignerId,
          issueId,
          mergeCommit,
          baseCommit,
          branchCommit,
          closedAt,
          mergedAt,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.updateAndReturnGeneratedKey().apply()

    // The record is built from the arguments and is not read back from the database. Any value the
    // database sets on its own, apart from the id, is therefore not reflected here.
    PullRequestRecord(
      id = generatedKey.toInt,
      projectId = projectId,
      repositoryId = repositoryId,
      number = number,
      summary = summary,
      description = description,
      base = base,
      branch = branch,
      statusId = statusId,
      assignerId = assignerId,
      issueId = issueId,
      mergeCommit = mergeCommit,
      baseCommit = baseCommit,
      branchCommit = branchCommit,
      closedAt = closedAt,
      mergedAt = mergedAt,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated)
  }

  /**
   * Writes every column, including id set to its own value, for the row whose id matches. The
   * affected-row count is not checked, so if no row has this id nothing changes and the record is
   * still returned.
   */
  def save(record: PullRequestRecord)(implicit io: IOContext): PullRequestRecord = withDBSession(io) { implicit session =>
    val column = PullRequestRecord.column
    withSQL {
      update(PullRequestRecord).set(
        column.field("id") -> record.id,
        column.field("projectId") -> record.projectId,
        column.field("repositoryId") -> record.repositoryId,
        column.field("number") -> record.number,
        column.field("summary") -> record.summary,
        column.field("description") -> record.description,
        column.field("base") -> record.base,
        column.field("branch") -> record.branch,
        column.field("statusId") -> record.statusId,
        column.field("assignerId") -> record.assignerId,
        column.field("issueId") -> record.issueId,
        column.field("mergeCommit") -> record.mergeCommit,
        column.field("baseCommit") -> record.baseCommit,
        column.field("branchCommit") -> record.branchCommit,
        column.field("closedAt") -> record.closedAt,
        column.field("mergedAt") -> record.mergedAt,
        column.field("createdUserId") -> record.createdUserId,
        column.field("created") -> record.created,
        column.field("updatedUserId") -> record.updatedUserId,
        column.field("updated") -> record.updated
      ).where.eq(column.field("id"), record.id)
    }.update().apply()
    // Returns the same record that was passed in, not a fresh read of the row.
    record
  }

  /**
   * Only record.id decides which row is deleted, and the record's other fields are ignored.
   */
  def destroy(record: PullRequestRecord)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = PullRequestRecord.column
    withSQL {
      delete.from(PullRequestRecord).where.eq(column.field("id"), record.id)
    }.update().apply()
  }

  /**
   * Shared alias for every select in this object. Its resultName lets PullRequestRecord read the
   * aliased columns, and field(...) qualifies columns as pr.<column> in WHERE and ORDER BY
   * clauses.
   */
  val pr = PullRequestRecord.syntax("pr")
}
