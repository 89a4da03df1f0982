/*
 * Converts between NumericField entities and AttributeRecord rows, keeping the numeric settings
 * (min, max, initialValue, unit) as a JSON text in propertyJson. read parses that text through
 * readProperty and joins it with the record's columns and the issue types the caller passes in.
 * write turns the entity back into a record and puts only the defined settings into the JSON, so a
 * missing key reads back as None.
 */
package backlog.port.adapter.persistence.json

import play.api.libs.json._

import backlog.domain.model.customfield.definition.{NumericCustomFieldProperty, NumericField}
import backlog.domain.model.customfield.definition.CustomFieldId
import backlog.domain.model.project.{IssueTypeId, ProjectId}
import backlog.domain.model.space.UserId
import backlog.port.adapter.persistence.record.AttributeRecord

private[persistence] object NumericFieldJson {
  import CustomFieldJson._

  val uiType = 1

  /**
   * Applicable issue types come only from the argument, not from the record, and a record with no
   * required flag reads as not required.
   */
  def read(record: AttributeRecord, applicableIssueTypes: Seq[IssueTypeId]): NumericField = {
    val property = readProperty(Json.parse(record.propertyJson))
    NumericField(
      CustomFieldId(record.id),
      ProjectId(record.projectId),
      applicableIssueTypes,
      record.required.getOrElse(false),
      record.label,
      record.description,
      record.displayOrder,
      property,
      record.createdUserId.map(UserId.apply),
      record.created,
      record.updatedUserId.map(UserId.apply),
      record.updated
    )
  }

  /**
   * A missing key, or a key holding another JSON type, gives None rather than an error, so
   * {"min":0,"unit":"kg"} gives min Some(0.0), unit Some("kg") and the other two None.
   */
  def readProperty(json: JsValue): NumericCustomFieldProperty =
    NumericCustomFieldProperty(
      min          = (json \ "min").asOpt[Double],
      max          = (json \ "max").asOpt[Double],
      initialValue = (json \ "initialValue").asOpt[Double],
      unit         = (json \ "unit").asOpt[String]
    )

  def write(entity: NumericField): AttributeRecord = {
    // only properties that are set end up in the JSON
    val fields: Seq[(String, JsValue)] = Seq(
      "min"          -> entity.property.min.map(JsNumber(_)),
      "max"          -> entity.property.max.map(JsNumber(_)),
      "initialValue" -> entity.property.initialValue.map(JsNumber(_)),
      "unit"         -> entity.property.unit.map(JsString)
    ).filter(_._2.isDefined).map(t => t._1 -> t._2.get)

    // With min 1.5 and unit "h" set this gives {"min":1.5,"unit":"h"}, and with nothing set it
    // gives "{}".
    val propertyJson = JsObject(fields).toString()

    // An entity with no id is written with id -1.
    AttributeRecord(
      entity.id.getOrElse(-1),
      entity.useIssueType,
      entity.projectId.value,
      AttributeTypeNumeric,
      Some(entity.required),
      entity.label,
      entity.description,
      propertyJson,
      entity.displayOrder,
      entity.createdUserId.map(_.value),
      entity.created,
      entity.updatedUserId.map(_.value),
      entity.updated
      )
  }
}
