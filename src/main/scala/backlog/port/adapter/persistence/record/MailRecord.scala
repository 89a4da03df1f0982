/*
 * Maps rows of the mail table to MailRecord values and converts them to and from the domain's
 * UserMailSetting. A row is read through apply with a SyntaxProvider or ResultName from a query.
 * toUserMailSetting then turns each nullable flag into a plain boolean and wraps the integer ids
 * as UserId; toRecord does the reverse. A row read this way and written back stores false wherever
 * a flag column held null.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc.jsr310._
import backlog.domain.model.space.{UserId, UserMailSetting}
import scalikejdbc._

object MailRecord extends SQLSyntaxSupport[MailRecord] {

  /**
   * Table name used by SQLSyntaxSupport when it builds SQL syntax for this record.
   */
  override val tableName = "mail"

  /**
   * Declared explicitly, so ScalikeJDBC takes the column list from here rather than from database
   * metadata; a column missing from this list cannot be resolved by m.field.
   */
  override val columns =
    Seq(
      "USER_ID",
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
      "MY_REPORT",
      "HTML_MAIL",
      "ANNOUNCEMENT",
      "FORCE_UTF8",
      "EXCLUDE_MAIL_TYPE_IN_SUBJECT",
      "CREATED_USER_ID",
      "CREATED",
      "UPDATED_USER_ID",
      "UPDATED"
    )

  /**
   * Delegates to the ResultName overload, so both forms read exactly the same columns.
   */
  def apply(m: SyntaxProvider[MailRecord])(rs: WrappedResultSet): MailRecord = apply(m.resultName)(rs)
  /**
   * Each camelCase field name is resolved through the ResultName to the alias of its column, such
   * as userId to USER_ID, and rs.get picks the Scala type from the constructor parameter. A null
   * flag column becomes None, while a null created or updated has no Option to fall back on.
   */
  def apply(m: ResultName[MailRecord])(rs: WrappedResultSet): MailRecord =
    new MailRecord(
      userId = rs.get(m.field("userId")),
      mail = rs.get(m.field("mail")),
      issue = rs.get(m.field("issue")),
      comment = rs.get(m.field("comment")),
      allIssue = rs.get(m.field("allIssue")),
      assignedIssue = rs.get(m.field("assignedIssue")),
      createdIssue = rs.get(m.field("createdIssue")),
      wiki = rs.get(m.field("wiki")),
      notified = rs.get(m.field("notified")),
      summary = rs.get(m.field("summary")),
      subversion = rs.get(m.field("subversion")),
      git = rs.get(m.field("git")),
      myReport = rs.get(m.field("myReport")),
      htmlMail = rs.get(m.field("htmlMail")),
      announcement = rs.get(m.field("announcement")),
      forceUtf8 = rs.get(m.field("forceUtf8")),
      excludeMailTypeInSubject = rs.get(m.field("excludeMailTypeInSubject")),
      createdUserId = rs.get(m.field("createdUserId")),
      created = rs.get(m.field("created")),
      updatedUserId = rs.get(m.field("updatedUserId")),
      updated = rs.get(m.field("updated"))
    )

  /**
   * A missing flag counts as off: a record with wiki = None yields wiki = false. The audit user
   * ids stay optional, and timestamps are copied unchanged.
   */
  def toUserMailSetting(record: MailRecord): UserMailSetting =
    UserMailSetting(
      userId = UserId(record.userId),
      mail = record.mail.getOrElse(false),
      issue = record.issue.getOrElse(false),
      comment = record.comment.getOrElse(false),
      allIssue = record.allIssue.getOrElse(false),
      assignedIssue = record.assignedIssue.getOrElse(false),
      createdIssue = record.createdIssue.getOrElse(false),
      wiki = record.wiki.getOrElse(false),
      notified = record.notified.getOrElse(false),
      summary = record.summary.getOrElse(false),
      subversion = record.subversion.getOrElse(false),
      git = record.git.getOrElse(false),
      myReport = record.myReport.getOrElse(false),
      htmlMail = record.htmlMail.getOrElse(false),
      announcement = record.announcement.getOrElse(false),
      forceUtf8 = record.forceUtf8.getOrElse(false),
      excludeMailTypeInSubject = record.excludeMailTypeInSubject.getOrElse(false),
      createdUserId = record.createdUserId.map(UserId(_)),
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId(_)),
      updated = record.updated
    )

  /**
   * Every flag becomes Some, so a record built here never carries None flags, even when the row it
   * came from held nulls.
   */
  def toRecord(record: UserMailSetting): MailRecord =
    MailRecord(
      userId = record.userId.value,
      mail = Some(record.mail),
      issue = Some(record.issue),
      comment = Some(record.comment),
      allIssue = Some(record.allIssue),
      assignedIssue = Some(record.assignedIssue),
      createdIssue = Some(record.createdIssue),
      wiki = Some(record.wiki),
      notified = Some(record.notified),
      summary = Some(record.summary),
      subversion = Some(record.subversion),
      git = Some(record.git),
      myReport = Some(record.myReport),
      htmlMail = Some(record.htmlMail),
      announcement = Some(record.announcement),
      forceUtf8 = Some(record.forceUtf8),
      excludeMailTypeInSubject = Some(record.excludeMailTypeInSubject),
      createdUserId = record.createdUserId.map(_.value),
      created = record.created,
      updatedUserId = record.updatedUserId.map(_.value),
      updated = record.updated
    )
}

/**
 * The flags and audit user ids are optional and default to None. Only userId, created and updated
 * must be given.
 */
case class MailRecord(
    userId: Int,
    mail: Option[Boolean] = None,
    issue: Option[Boolean] = None,
    comment: Option[Boolean] = None,
    allIssue: Option[Boolean] = None,
    assignedIssue: Option[Boolean] = None,
    createdIssue: Option[Boolean] = None,
    wiki: Option[Boolean] = None,
    notified: Option[Boolean] = None,
    summary: Option[Boolean] = None,
    subversion: Option[Boolean] = None,
    git: Option[Boolean] = None,
    myReport: Option[Boolean] = None,
    htmlMail: Option[Boolean] = None,
    announcement: Option[Boolean] = None,
    forceUtf8: Option[Boolean] = None,
    excludeMailTypeInSubject: Option[Boolean] = None,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime)
