/*
 * Maps rows of the issue_post_mail_rule table to an immutable record through scalikejdbc: the
 * companion object names the table and its columns, and its extractors read one WrappedResultSet
 * row into the case class.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc._
import scalikejdbc.jsr310._

object IssuePostMailRuleRecord extends SQLSyntaxSupport[IssuePostMailRuleRecord] with Serializable {

  override val tableName = "issue_post_mail_rule"

  override val columns = Seq("ID", "PROJECT_ID", "RULE_NAME", "MAIL_ADDRESS", "AUTO_SETTING_XML", "FILTERING_XML", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Takes a SyntaxProvider alias and delegates to the ResultName overload, so both paths read
   * columns the same way.
   */
  def apply(ipmr: SyntaxProvider[IssuePostMailRuleRecord])(rs: WrappedResultSet): IssuePostMailRuleRecord = apply(ipmr.resultName)(rs)
  /**
   * Nullable user-id columns come back as None through the Option fields, and the jsr310 import
   * supplies the ZonedDateTime readers.
   */
  def apply(ipmr: ResultName[IssuePostMailRuleRecord])(rs: WrappedResultSet): IssuePostMailRuleRecord = new IssuePostMailRuleRecord(
    id = rs.get(ipmr.id),
    projectId = rs.get(ipmr.projectId),
    ruleName = rs.get(ipmr.ruleName),
    mailAddress = rs.get(ipmr.mailAddress),
    autoSettingXml = rs.get(ipmr.autoSettingXml),
    filteringXml = rs.get(ipmr.filteringXml),
    createdUserId = rs.get(ipmr.createdUserId),
    created = rs.get(ipmr.created),
    updatedUserId = rs.get(ipmr.updatedUserId),
    updated = rs.get(ipmr.updated)
  )

}

case class IssuePostMailRuleRecord(
  id: Int,
  projectId: Int,
  ruleName: String,
  mailAddress: String,
  autoSettingXml: String,
  filteringXml: String,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime)
