/*
 * Maps rows of the issue_attribute table to immutable records with scalikejdbc, reading each
 * column through a result name so aliased queries resolve to the right columns.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc._
import scalikejdbc.jsr310._

case class IssueAttributeRecord(id: Int,
  issueId: Int,
  attributeId: Int,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime)

object IssueAttributeRecord extends SQLSyntaxSupport[IssueAttributeRecord] {

  override val tableName = "issue_attribute"

  /**
   * Fixed column list, so scalikejdbc does not read table metadata; each field must match one
   * entry, e.g. issueId to ISSUE_ID.
   */
  override val columns = Seq("ID", "ISSUE_ID", "ATTRIBUTE_ID", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Delegates to the ResultName overload, so both entry points share one mapping.
   */
  def apply(w: SyntaxProvider[IssueAttributeRecord])(rs: WrappedResultSet): IssueAttributeRecord = apply(w.resultName)(rs)

  /**
   * Only the user ids use intOpt, so a NULL there becomes None.
   */
  def apply(ia: ResultName[IssueAttributeRecord])(rs: WrappedResultSet): IssueAttributeRecord = new IssueAttributeRecord(
    id = rs.int(ia.id),
    issueId = rs.int(ia.issueId),
    attributeId = rs.int(ia.attributeId),
    createdUserId = rs.intOpt(ia.createdUserId),
    created = rs.zonedDateTime(ia.created),
    updatedUserId = rs.intOpt(ia.updatedUserId),
    updated = rs.zonedDateTime(ia.updated)
  )

}
