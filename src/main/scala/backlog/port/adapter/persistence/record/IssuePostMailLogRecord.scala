/*
 * Maps rows of the issue_post_mail_log table to an immutable record using ScalikeJDBC. The
 * companion gives SQLSyntaxSupport the table and column names, and its apply overloads turn one
 * aliased result row into the case class, ready to pass to a query's map.
 */
package backlog.port.adapter.persistence.record

import scalikejdbc._
import scalikejdbc.jsr310._
import java.time.ZonedDateTime

object IssuePostMailLogRecord extends SQLSyntaxSupport[IssuePostMailLogRecord] {

  override val tableName = "issue_post_mail_log"

  /**
   * Overriding columns fixes this list instead of loading it from database metadata, so each field
   * read in apply must resolve to one of these names.
   */
  override val columns = Seq("ID", "ERRORS", "PROJECT_ID", "ISSUE_ID", "ISSUE_POST_MAIL_RULE_ID", "MAIL_ADDRESS", "SUBJECT", "BODY", "CREATED")

  /**
   * Unwraps the provider's result name and delegates, so both overloads read the same aliased
   * columns.
   */
  def apply(ipml: SyntaxProvider[IssuePostMailLogRecord])(rs: WrappedResultSet): IssuePostMailLogRecord = apply(ipml.resultName)(rs)
  /**
   * rs.get picks its conversion from each constructor parameter's type, so Option fields become
   * None on SQL NULL while id and created are read as required values.
   */
  def apply(ipml: ResultName[IssuePostMailLogRecord])(rs: WrappedResultSet): IssuePostMailLogRecord = new IssuePostMailLogRecord(
    id = rs.get(ipml.field("id")),
    errors = rs.get(ipml.field("errors")),
    projectId = rs.get(ipml.field("projectId")),
    issueId = rs.get(ipml.field("issueId")),
    issuePostMailRuleId = rs.get(ipml.field("issuePostMailRuleId")),
    mailAddress = rs.get(ipml.field("mailAddress")),
    subject = rs.get(ipml.field("subject")),
    body = rs.get(ipml.field("body")),
    created = rs.get(ipml.field("created"))
  )

}

/**
 * Every field except id and created defaults to None, so callers building a record need supply
 * only those two.
 */
case class IssuePostMailLogRecord(
  id: Int,
  errors: Option[String] = None,
  projectId: Option[Int] = None,
  issueId: Option[Int] = None,
  issuePostMailRuleId: Option[Int] = None,
  mailAddress: Option[String] = None,
  subject: Option[String] = None,
  body: Option[String] = None,
  created: ZonedDateTime
)
