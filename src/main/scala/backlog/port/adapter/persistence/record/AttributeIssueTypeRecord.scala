/*
 * Maps rows of the attribute_issue_type table, which pairs an attribute id with an issue type id
 * plus audit columns, into immutable records with ScalikeJDBC. The companion gives the table name
 * and column list used for SQL syntax, and its two apply methods build a record from a result set,
 * the provider form delegating to the result-name form.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc.jsr310._
import scalikejdbc._

object AttributeIssueTypeRecord
    extends SQLSyntaxSupport[AttributeIssueTypeRecord] {
  override val tableName = "attribute_issue_type"

  override val columns = Seq(
      "ATTRIBUTE_ID",
      "ISSUE_TYPE_ID",
      "CREATED_USER_ID",
      "CREATED",
      "UPDATED_USER_ID",
      "UPDATED")

  def apply(w: SyntaxProvider[AttributeIssueTypeRecord])
            (rs: WrappedResultSet): AttributeIssueTypeRecord = {
    // Delegating keeps a single column-reading path for both entry points.
    apply(w.resultName)(rs)
  }

  def apply(ait: ResultName[AttributeIssueTypeRecord])
            (rs: WrappedResultSet): AttributeIssueTypeRecord = {
    // Only the two user ids use intOpt, so SQL NULL there becomes None.
    new AttributeIssueTypeRecord(attributeId = rs.int(ait.field("attributeId")),
                                 issueTypeId = rs.int(ait.field("issueTypeId")),
                                 createdUserId = rs.intOpt(ait.field("createdUserId")),
                                 created = rs.zonedDateTime(ait.field("created")),
                                 updatedUserId = rs.intOpt(ait.field("updatedUserId")),
                                 updated = rs.zonedDateTime(ait.field("updated")))
  }
}

/**
 * The user ids default to None, so named-argument construction may omit them; both timestamps are
 * always required.
 */
case class AttributeIssueTypeRecord(attributeId: Int,
                                     issueTypeId: Int,
                                     createdUserId: Option[Int] = None,
                                     created: ZonedDateTime,
                                     updatedUserId: Option[Int] = None,
                                     updated: ZonedDateTime)
