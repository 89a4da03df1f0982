/*
 * Maps rows of the pull_request table to a flat record of plain ints, strings and options, and
 * converts between that record and the PullRequest domain entity. Rows are read through
 * scalikejdbc's SQLSyntaxSupport, where a syntax provider or its result name picks out each
 * aliased column. toPullRequest then builds the entity, but it needs the referenced users already
 * loaded by the caller. toRecord goes the other way and keeps only the user ids, so a round trip
 * turns users into ids and back only if the caller reloads them.
 */
package backlog.port.adapter.persistence.record

import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.pullrequest.{PullRequest, PullRequestId, PullRequestStatus}
import backlog.domain.model.space.User
import scalikejdbc._
import scalikejdbc.jsr310._

import java.time.ZonedDateTime

/**
 * Nullable columns are Options defaulting to None, so a record can be built with only the required
 * fields; created and updated are the only non-optional timestamps.
 */
case class PullRequestRecord(id: Int,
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
                             createdUserId: Option[Int] = None,
                             created: ZonedDateTime,
                             updatedUserId: Option[Int] = None,
                             updated: ZonedDateTime
                            )

object PullRequestRecord
  extends SQLSyntaxSupport[PullRequestRecord] {

  override val tableName = "pull_request"

  /**
   * Listing the columns explicitly lets SQLSyntaxSupport resolve field names such as projectId
   * without reading table metadata from the database.
   */
  override val columns = Seq(
    "ID",
    "PROJECT_ID",
    "REPOSITORY_ID",
    "NUMBER",
    "SUMMARY",
    "DESCRIPTION",
    "BASE",
    "BRANCH",
    "STATUS_ID",
    "ASSIGNER_ID",
    "ISSUE_ID",
    "MERGE_COMMIT",
    "BASE_COMMIT",
    "BRANCH_COMMIT",
    "CLOSED_AT",
    "MERGED_AT",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * Delegates to the ResultName overload, so both entry points read the same aliased column
   * labels.
   */
  def apply(pr: SyntaxProvider[PullRequestRecord])(rs: WrappedResultSet): PullRequestRecord =
    apply(pr.resultName)(rs)

  /**
   * Each rs.get takes its target type from the record field, so a NULL in an Option column becomes
   * None; the scalikejdbc.jsr310 import supplies the ZonedDateTime reads.
   */
  def apply(pr: ResultName[PullRequestRecord])(rs: WrappedResultSet): PullRequestRecord =
    PullRequestRecord(
      id = rs.get(pr.id),
      projectId = rs.get(pr.projectId),
      repositoryId = rs.get(pr.repositoryId),
      number = rs.get(pr.number),
      summary = rs.get(pr.summary),
      description = rs.get(pr.description),
      base = rs.get(pr.base),
      branch = rs.get(pr.branch),
      statusId = rs.get(pr.statusId),
      assignerId = rs.get(pr.assignerId),
      issueId = rs.get(pr.issueId),
      mergeCommit = rs.get(pr.mergeCommit),
      baseCommit = rs.get(pr.baseCommit),
      branchCommit = rs.get(pr.branchCommit),
      closedAt = rs.get(pr.closedAt),
      mergedAt = rs.get(pr.mergedAt),
      createdUserId = rs.get(pr.createdUserId),
      created = rs.get(pr.created),
      updatedUserId = rs.get(pr.updatedUserId),
      updated = rs.get(pr.updated)
    )

  /**
   * The record holds only user ids, so the caller supplies the User values; nothing checks them
   * against assignerId or the other ids. Ids are wrapped in their domain types, so issueId Some(7)
   * becomes Some(IssueId(7)).
   */
  def toPullRequest(record: PullRequestRecord,
                    assignee: Option[User],
                    createdUser: Option[User],
                    updatedUser: Option[User]): PullRequest =
    PullRequest(
      id = PullRequestId(record.id),
      projectId = ProjectId(record.projectId),
      repositoryId = GitRepositoryId(record.repositoryId),
      number = record.number,
      summary = record.summary,
      description = record.description,
      base = record.base,
      branch = record.branch,
      status = PullRequestStatus(record.statusId),
      assignee = assignee,
      issueId = record.issueId.map(IssueId(_)),
      mergeCommit = record.mergeCommit,
      baseCommit = record.baseCommit,
      branchCommit = record.branchCommit,
      closedAt = record.closedAt,
      mergedAt = record.mergedAt,
      createdUser = createdUser,
      created = record.created,
      updatedUser = updatedUser,
      updated = record.updated
    )

  /**
   * Users shrink to their ids and status to its id, so an assignee with id 5 is stored as
   * assignerId Some(5), and PullRequestStatus(statusId) in toPullRequest reverses the status step.
   */
  def toRecord(entity: PullRequest): PullRequestRecord =
    PullRequestRecord(
      id = entity.id.value, projectId = entity.projectId.value, repositoryId = entity.repositoryId.value,
      number = entity.number, summary = entity.summary, description = entity.description,
      base = entity.base, branch = entity.branch, statusId = entity.status.id,
      assignerId = entity.assignee.map(_.id.value), issueId = entity.issueId.map(_.value),
      mergeCommit = entity.mergeCommit, baseCommit = entity.baseCommit, branchCommit = entity.branchCommit,
      closedAt = entity.closedAt, mergedAt = entity.mergedAt, createdUserId = entity.createdUser.map(_.id.value),
      created = entity.created,
      updatedUserId = entity.updatedUser.map(_.id.value), updated = entity.updated
    )

}
