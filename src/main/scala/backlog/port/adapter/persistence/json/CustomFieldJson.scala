/*
 * Converts custom field definitions between domain objects and persistence records. read picks a
 * per-kind converter by the record's numeric attribute type. write picks one by the domain
 * subtype, then builds one issue-type link record for each applicable issue type.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.customfield.definition._
import backlog.domain.model.project.IssueTypeId
import backlog.port.adapter.persistence.record.{ AttributeIssueTypeRecord, AttributeRecord }

private[persistence] object CustomFieldJson {

  /**
   * read matches attributeTypeId against these four codes. It has no default case, so any other
   * value throws a MatchError.
   */
  val AttributeTypeText    = 1
  val AttributeTypeNumeric = 2
  val AttributeTypeDate    = 3
  val AttributeTypeList    = 4

  def read(record: AttributeRecord, applicableIssueTypeRecords: Seq[AttributeIssueTypeRecord]): CustomField = {
    val applicableIssueTypes = applicableIssueTypeRecords.map { case record => IssueTypeId(record.issueTypeId) }
    record.attributeTypeId match {
      case AttributeTypeText    => TextCustomFieldJson.read(record, applicableIssueTypes)
      case AttributeTypeNumeric => NumericFieldJson.read(record, applicableIssueTypes)
      case AttributeTypeDate    => DateCustomFieldJson.read(record, applicableIssueTypes)
      case AttributeTypeList    => ListCustomFieldJson.read(record, applicableIssueTypes)
    }
  }

  def write(customFieldDefinition: CustomField): (AttributeRecord, Seq[AttributeIssueTypeRecord]) = {
    val record = customFieldDefinition match {
      case x: TextCustomField => TextCustomFieldJson.write(x)
      case x: NumericField    => NumericFieldJson.write(x)
      case x: DateField       => DateCustomFieldJson.write(x)
      case x: ListCustomField => ListCustomFieldJson.write(x)
    }

    // Each link row copies the main record's id, user and timestamp fields. For example, a field
    // that applies to two issue types yields two rows sharing record.id.
    val applicableIssueTypes =
      customFieldDefinition.applicableIssueTypes.map { issueTypeId =>
        AttributeIssueTypeRecord(
          attributeId = record.id,
          issueTypeId = issueTypeId.value,
          createdUserId = record.createdUserId,
          created = record.created,
          updatedUserId = record.updatedUserId,
          updated = record.updated
        )
      }

    (record, applicableIssueTypes)
  }
}
