/*
 * Converts between text custom field entities and AttributeRecord rows: read parses the record's
 * propertyJson for a numeric "uiType" and builds an InputTextField for 1 or a TextAreaField for 2,
 * copying the other columns; write stores only that uiType in propertyJson. Both methods must keep
 * the same 1/2 mapping, or a written field reads back as the other kind.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.customfield.definition.{CustomFieldId, InputTextField, TextAreaField, TextCustomField, TextCustomFieldProperty}
import backlog.domain.model.project.{IssueTypeId, ProjectId}
import backlog.domain.model.space.UserId
import backlog.port.adapter.persistence.record.AttributeRecord
import play.api.libs.json.Json

private[persistence] object TextCustomFieldJson {

  /**
   * Applicable issue types come from the caller, not the record, and an empty required column
   * becomes false. A uiType other than 1 or 2 throws a MatchError, and a missing or non-integer
   * one makes as[Int] throw.
   */
  def read(record: AttributeRecord, applicableIssueTypes: Seq[IssueTypeId]): TextCustomField = {
    val jsonObj = Json.parse(record.propertyJson)
    val uiType  = (jsonObj \ "uiType").as[Int]
    uiType match {
      case 1 =>
        InputTextField(
          CustomFieldId(record.id),
          ProjectId(record.projectId),
          applicableIssueTypes,
          record.required.getOrElse(false),
          record.label,
          record.description,
          record.displayOrder,
          TextCustomFieldProperty(),
          record.createdUserId.map(UserId),
          record.created,
          record.updatedUserId.map(UserId),
          record.updated
        )
      case 2 =>
        TextAreaField(
          CustomFieldId(record.id),
          ProjectId(record.projectId),
          applicableIssueTypes,
          record.required.getOrElse(false),
          record.label,
          record.description,
          record.displayOrder,
          TextCustomFieldProperty(),
          record.createdUserId.map(UserId),
          record.created,
          record.updatedUserId.map(UserId),
          record.updated
        )
    }
  }

  def write(entity: TextCustomField): AttributeRecord = {
    val uiType = entity match {
      case _: InputTextField => 1
      case _: TextAreaField  => 2
    }
    val propertyJson = Json
      .obj(
        "uiType" -> uiType
      ).toString

    // An entity with no id is stored with -1 as its id.
    AttributeRecord(
      id = entity.id.getOrElse(-1),
      useIssueType = entity.useIssueType,
      projectId = entity.projectId.value,
      attributeTypeId = CustomFieldJson.AttributeTypeText,
      required = Some(entity.required),
      label = entity.label,
      description = entity.description,
      propertyJson = propertyJson,
      displayOrder = entity.displayOrder,
      createdUserId = entity.createdUserId.map(_.value),
      created = entity.created,
      updatedUserId = entity.updatedUserId.map(_.value),
      updated = entity.updated
    )
  }
}
