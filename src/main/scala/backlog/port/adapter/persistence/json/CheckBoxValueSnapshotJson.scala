/*
 * Builds a CheckBoxValueSnapshot from a custom-field JSON object, reading each selected list item
 * through ListItemJson and keeping an optional free-text otherValue.
 */
package backlog.port.adapter.persistence.json

import play.api.libs.json._
import backlog.domain.model.activity._
import backlog.domain.model.customfield.definition._

object CheckBoxValueSnapshotJson {

  def read(json: JsValue): CheckBoxValueSnapshot = {
    val customFieldId = (json \ "id").as[Int]
    val fieldType     = (json \ "fieldTypeId").as[Int]
    val name          = (json \ "field").as[String]
    // A missing or non-array value yields an empty list instead of throwing.
    val value         = (json \ "value").asOpt[JsArray].map(_.value).getOrElse(Nil).map(ListItemJson.read)
    val otherValue    = (json \ "otherValue").asOpt[String]

    CheckBoxValueSnapshot(CustomFieldId(customFieldId), CustomFieldType(fieldType), name, value, otherValue)
  }
}
