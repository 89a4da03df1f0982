/*
 * Maps rows of the user_recent_issue table into a flat record and turns that record into the
 * domain UserRecentIssue. A query passes its syntax provider or result name to apply, which reads
 * each column by its aliased label. toUserRecentIssue then wraps the raw ints in typed ids.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.issue.{ IssueId, UserRecentIssue }
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import scalikejdbc._

/**
 * createdUserId and updatedUserId default to None, matching the nullable columns that apply reads
 * with intOpt.
 */
case class UserRecentIssueRecord(
    userId: Int,
    projectId: Int,
    issueId: Int,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
)

object UserRecentIssueRecord extends SQLSyntaxSupport[UserRecentIssueRecord] {
  import scalikejdbc.jsr310._

  override val tableName  = "user_recent_issue"
  /**
   * Fixes the column list here, so scalikejdbc does not read it from table metadata.
   */
  override val columns    = Seq("USER_ID", "PROJECT_ID", "ISSUE_ID", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")
  /**
   * Takes the provider's resultName and hands it to the other apply, so both overloads share one
   * column mapping.
   */
  def apply(w: SyntaxProvider[UserRecentIssueRecord])(rs: WrappedResultSet): UserRecentIssueRecord = apply(w.resultName)(rs)
  /**
   * The labels come from p, so p must share an alias with the query's select, or the reads miss
   * their columns.
   */
  def apply(p: ResultName[UserRecentIssueRecord])(rs: WrappedResultSet): UserRecentIssueRecord = new UserRecentIssueRecord(
    userId = rs.int(p.field("userId")),
    projectId = rs.int(p.field("projectId")),
    issueId = rs.int(p.field("issueId")),
    createdUserId = rs.intOpt(p.field("createdUserId")),
    created = rs.zonedDateTime(p.field("created")),
    updatedUserId = rs.intOpt(p.field("updatedUserId")),
    updated = rs.zonedDateTime(p.field("updated"))
  )

  /**
   * An absent created or updated user id stays None, and a present one is wrapped as UserId.
   */
  def toUserRecentIssue(record: UserRecentIssueRecord): UserRecentIssue = {
    new UserRecentIssue(
      userId = UserId(record.userId),
      projectId = ProjectId(record.projectId),
      issueId = IssueId(record.issueId),
      createdUserId = record.createdUserId.map(UserId(_)),
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId(_)),
      updated = record.updated
    )
  }
}
