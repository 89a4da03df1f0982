/*
 * Reads rows of the default_issue_type table into a case class with ScalikeJDBC and turns them
 * into domain DefaultIssueType values. A query built with a SyntaxProvider goes through the first
 * apply, which hands its result names to the second apply, and that one reads each column from the
 * WrappedResultSet. toDefaultIssueType then wraps the raw ids in domain id types.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.project.{DefaultIssueType, DefaultIssueTypeId}
import backlog.domain.model.space.UserId
import scalikejdbc._
import scalikejdbc.jsr310._

case class DefaultIssueTypeRecord(
                                   id: Int,
                                   lang: String,
                                   name: String,
                                   displayOrder: Int,
                                   color: String,
                                   createdUserId: Option[Int] = None,
                                   created: ZonedDateTime,
                                   updatedUserId: Option[Int] = None,
                                   updated: ZonedDateTime
                                 )

object DefaultIssueTypeRecord extends SQLSyntaxSupport[DefaultIssueTypeRecord] {

  override val tableName = "default_issue_type"
  /**
   * These explicit column names define what the generated select and result syntax cover, so each
   * field read below needs a matching entry here.
   */
  override val columns = Seq("ID", "LANG", "NAME", "DISPLAY_ORDER", "COLOR", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Using resultName reads the alias-prefixed labels a joined select produces, so the same mapping
   * serves joins.
   */
  def apply(dit: SyntaxProvider[DefaultIssueTypeRecord])(rs: WrappedResultSet): DefaultIssueTypeRecord =
    apply(dit.resultName)(rs)

  def apply(dit: ResultName[DefaultIssueTypeRecord])(rs: WrappedResultSet): DefaultIssueTypeRecord =
    DefaultIssueTypeRecord(
      id = rs.get(dit.id),
      lang = rs.get(dit.lang),
      name = rs.get(dit.name),
      displayOrder = rs.get(dit.displayOrder),
      color = rs.get(dit.color),
      createdUserId = rs.get(dit.createdUserId),
      created = rs.get(dit.created),
      updatedUserId = rs.get(dit.updatedUserId),
      updated = rs.get(dit.updated)
    )

  /**
   * Optional user ids stay None when absent, while Some(5) becomes Some(UserId(5)).
   */
  def toDefaultIssueType(record: DefaultIssueTypeRecord): DefaultIssueType =
    DefaultIssueType(
      id = DefaultIssueTypeId(record.id),
      lang = record.lang,
      name = record.name,
      displayOrder = record.displayOrder,
      color = record.color,
      createdUserId = record.createdUserId.map(UserId),
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId),
      updated = record.updated
    )
}
