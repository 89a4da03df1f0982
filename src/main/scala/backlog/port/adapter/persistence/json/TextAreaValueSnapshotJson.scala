/*
 * Builds a TextAreaValueSnapshot from a custom-field JSON object whose value is optional text.
 */
package backlog.port.adapter.persistence.json

import play.api.libs.json._
import backlog.domain.model.activity._
import backlog.domain.model.customfield.definition._

object TextAreaValueSnapshotJson {

  def read(json: JsValue): TextAreaValueSnapshot = {
    val customFieldId = (json \ "id").as[Int]
    val fieldType     = (json \ "fieldTypeId").as[Int]
    val field         = (json \ "field").as[String]
    // A non-string or absent value gives None; id, fieldTypeId and field throw if missing.
    val value         = (json \ "value").asOpt[String]

    TextAreaValueSnapshot(CustomFieldId(customFieldId), CustomFieldType(fieldType), field, value)
  }
}
