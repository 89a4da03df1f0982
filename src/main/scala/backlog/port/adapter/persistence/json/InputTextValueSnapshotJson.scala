/*
 * Rebuilds an input-text custom field value snapshot from stored JSON, wrapping the id and type in
 * domain types.
 */
package backlog.port.adapter.persistence.json

import play.api.libs.json._
import backlog.domain.model.activity.InputTextValueSnapshot
import backlog.domain.model.customfield.definition.{ CustomFieldId, CustomFieldType }

object InputTextValueSnapshotJson {

  def read(json: JsValue): InputTextValueSnapshot = {
    val customFieldId = (json \ "id").as[Int]
    val fieldType     = (json \ "fieldTypeId").as[Int]
    val field         = (json \ "field").as[String]
    // Only the value may be absent or non-string, and then it reads as None; id, fieldTypeId and
    // field throw if missing.
    val value         = (json \ "value").asOpt[String]
    new InputTextValueSnapshot(CustomFieldId(customFieldId), CustomFieldType(fieldType), field, value)
  }

}
