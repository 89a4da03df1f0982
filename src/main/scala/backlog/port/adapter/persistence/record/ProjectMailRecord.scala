/*
 * Maps rows of the project_mail table to a record class with scalikejdbc, then turns that record
 * into the domain's UserProjectMailSetting. The companion's SQLSyntaxSupport settings (table name
 * and column list) let a SyntaxProvider or ResultName resolve each camelCase field to its column.
 * The SyntaxProvider overload of apply hands off to the ResultName overload, which reads every
 * column from a WrappedResultSet, and toUserProjectMailSetting is then applied to the built
 * record.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc._
import scalikejdbc.jsr310._

import backlog.domain.model.space.{UserId, UserProjectMailSetting}
import backlog.domain.model.project.ProjectId

/**
 * Each notification flag is nullable in the row, so it is kept as Option[Boolean]; the user and
 * project ids stay raw Int until conversion.
 */
case class ProjectMailRecord(userId: Int,
                             projectId: Int,
                             mail: Option[Boolean],
                             issue: Option[Boolean],
                             comment: Option[Boolean],
                             allIssue: Option[Boolean],
                             assignedIssue: Option[Boolean],
                             createdIssue: Option[Boolean],
                             wiki: Option[Boolean],
                             notified: Option[Boolean],
                             summary: Option[Boolean],
                             subversion: Option[Boolean],
                             git: Option[Boolean],
                             createdUserId: Option[Int] = None,
                             created: ZonedDateTime,
                             updatedUserId: Option[Int] = None,
                             updated: ZonedDateTime)

object ProjectMailRecord extends SQLSyntaxSupport[ProjectMailRecord] {
  override val tableName = "project_mail"
  /**
   * Declaring the columns here keeps SQLSyntaxSupport from reading them from database metadata, so
   * a column added to the table must also be added to this list.
   */
  override val columns   = Seq("USER_ID",
                               "PROJECT_ID",
                               "MAIL",
                               "ISSUE",
                               "COMMENT",
                               "ALL_ISSUE",
                               "ASSIGNED_ISSUE",
                               "CREATED_ISSUE",
                               "WIKI",
                               "NOTIFIED",
                               "SUMMARY",
                               "SUBVERSION",
                               "GIT",
                               "CREATED_USER_ID",
                               "CREATED",
                               "UPDATED_USER_ID",
                               "UPDATED")

  /**
   * Lets a query that aliases the table, such as one built from syntax("pm"), reuse the single
   * ResultName mapping below.
   */
  def apply(w: SyntaxProvider[ProjectMailRecord])(rs: WrappedResultSet): ProjectMailRecord =
    apply(w.resultName)(rs)
  def apply(p: ResultName[ProjectMailRecord])(rs: WrappedResultSet): ProjectMailRecord =
    // booleanOpt and intOpt give None for SQL NULL, and ZonedDateTime reads rely on the jsr310
    // import.
    new ProjectMailRecord(
      userId = rs.int(p.field("userId")),
      projectId = rs.int(p.field("projectId")),
      mail = rs.booleanOpt(p.field("mail")),
      issue = rs.booleanOpt(p.field("issue")),
      comment = rs.booleanOpt(p.field("comment")),
      allIssue = rs.booleanOpt(p.field("allIssue")),
      assignedIssue = rs.booleanOpt(p.field("assignedIssue")),
      createdIssue = rs.booleanOpt(p.field("createdIssue")),
      wiki = rs.booleanOpt(p.field("wiki")),
      notified = rs.booleanOpt(p.field("notified")),
      summary = rs.booleanOpt(p.field("summary")),
      subversion = rs.booleanOpt(p.field("subversion")),
      git = rs.booleanOpt(p.field("git")),
      createdUserId = rs.intOpt(p.field("createdUserId")),
      created = rs.zonedDateTime(p.field("created")),
      updatedUserId = rs.intOpt(p.field("updatedUserId")),
      updated = rs.zonedDateTime(p.field("updated"))
    )

  def toUserProjectMailSetting(record: ProjectMailRecord): UserProjectMailSetting =
    // Arguments are positional and eleven of them are Boolean, so a change in the constructor's
    // order would compile but swap flags. Missing flags become false: mail None and issue
    // Some(true) give mail false and issue true.
    new UserProjectMailSetting(
      UserId(record.userId),
      ProjectId(record.projectId),
      record.mail.getOrElse(false),
      record.issue.getOrElse(false),
      record.comment.getOrElse(false),
      record.allIssue.getOrElse(false),
      record.assignedIssue.getOrElse(false),
      record.createdIssue.getOrElse(false),
      record.wiki.getOrElse(false),
      record.notified.getOrElse(false),
      record.summary.getOrElse(false),
      record.subversion.getOrElse(false),
      record.git.getOrElse(false),
      record.createdUserId.map(UserId(_)),
      record.created,
      record.updatedUserId.map(UserId(_)),
      record.updated
    )
}
