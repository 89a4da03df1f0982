/*
 * Maps rows of the issue_post_mail_source table, which holds a mail's source as bytes plus an
 * optional charset, into an immutable record through scalikejdbc.
 */
package backlog
package port.adapter.persistence.record

import java.time.ZonedDateTime
import scalikejdbc._
import scalikejdbc.jsr310._

case class IssuePostMailSourceRecord(
    id: Int,
    issuePostMailLogId: Int,
    mailSource: Array[Byte],
    charset: Option[String] = None,
    created: ZonedDateTime)

object IssuePostMailSourceRecord extends SQLSyntaxSupport[IssuePostMailSourceRecord] {
  override val tableName = "issue_post_mail_source"

  /**
   * Listing the columns explicitly spares scalikejdbc a metadata lookup; camelCase fields resolve
   * to these snake-case names.
   */
  override val columns = Seq("ID", "ISSUE_POST_MAIL_LOG_ID", "MAIL_SOURCE", "CHARSET", "CREATED")

  /**
   * Delegates to the result-name overload so both call styles share one mapping.
   */
  def apply(ipms: SyntaxProvider[IssuePostMailSourceRecord])(rs: WrappedResultSet): IssuePostMailSourceRecord = apply(ipms.resultName)(rs)

  /**
   * A NULL charset becomes None; the jsr310 import supplies the ZonedDateTime reader.
   */
  def apply(ipms: ResultName[IssuePostMailSourceRecord])(rs: WrappedResultSet): IssuePostMailSourceRecord = new IssuePostMailSourceRecord(
    id = rs.get(ipms.id),
    issuePostMailLogId = rs.get(ipms.issuePostMailLogId),
    mailSource = rs.get(ipms.mailSource),
    charset = rs.get(ipms.charset),
    created = rs.get(ipms.created)
  )
}
