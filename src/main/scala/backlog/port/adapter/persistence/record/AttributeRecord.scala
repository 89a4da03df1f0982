/*
 * Maps rows of the attribute table to an immutable record, and converts between that record and
 * the CustomField domain entity. The companion object supplies the scalikejdbc table name, the
 * column list and result-set readers. Conversion in both directions, including the rows linking
 * the attribute to issue types, is delegated to CustomFieldJson.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.customfield.definition.CustomField
import backlog.port.adapter.persistence.json.CustomFieldJson
import scalikejdbc._
import scalikejdbc.jsr310._

case class AttributeRecord(
    id: Int,
    useIssueType: Boolean,
    projectId: Int,
    attributeTypeId: Int,
    required: Option[Boolean] = None,
    label: String,
    description: String,
    propertyJson: String,
    displayOrder: Option[Int] = None,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
) {}

object AttributeRecord extends SQLSyntaxSupport[AttributeRecord] {

  override val tableName = "attribute"

  /**
   * Listing the columns here means scalikejdbc does not need to read column names from database
   * metadata.
   */
  override val columns = Seq(
    "ID",
    "USE_ISSUE_TYPE",
    "PROJECT_ID",
    "ATTRIBUTE_TYPE_ID",
    "REQUIRED",
    "LABEL",
    "DESCRIPTION",
    "PROPERTY_JSON",
    "DISPLAY_ORDER",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * Only unwraps the provider's result names, so both overloads read the same aliased columns.
   */
  def apply(w: SyntaxProvider[AttributeRecord])(rs: WrappedResultSet): AttributeRecord =
    apply(w.resultName)(rs)

  /**
   * Nullable columns are read with the Opt readers, so SQL NULL becomes None instead of a value.
   */
  def apply(a: ResultName[AttributeRecord])(rs: WrappedResultSet): AttributeRecord =
    new AttributeRecord(
      id = rs.int(a.field("id")),
      useIssueType = rs.boolean(a.field("useIssueType")),
      projectId = rs.int(a.field("projectId")),
      attributeTypeId = rs.int(a.field("attributeTypeId")),
      required = rs.booleanOpt(a.field("required")),
      label = rs.string(a.field("label")),
      description = rs.string(a.field("description")),
      propertyJson = rs.string(a.field("propertyJson")),
      displayOrder = rs.intOpt(a.field("displayOrder")),
      createdUserId = rs.intOpt(a.field("createdUserId")),
      created = rs.zonedDateTime(a.field("created")),
      updatedUserId = rs.intOpt(a.field("updatedUserId")),
      updated = rs.zonedDateTime(a.field("updated"))
    )

  def toCustomField(
      record: AttributeRecord,
      applicableIssueTypeRecords: Seq[AttributeIssueTypeRecord]): CustomField = {
    CustomFieldJson.read(record, applicableIssueTypeRecords)
  }

  /**
   * Returns the attribute row with its issue-type rows as a pair, the reverse of toCustomField.
   */
  def toRecord(entity: CustomField): (AttributeRecord, Seq[AttributeIssueTypeRecord]) = {
    CustomFieldJson.write(entity)
  }
}
