/*
 * Builds a RadioValueSnapshot from a custom-field JSON object: one optional chosen ListItem plus
 * optional free-text otherValue.
 */
package backlog.port.adapter.persistence.json

import play.api.libs.json._
import backlog.domain.model.activity._
import backlog.domain.model.customfield.definition._

object RadioValueSnapshotJson {

  def read(json: JsValue): RadioValueSnapshot = {
    val customFieldId = (json \ "id").as[Int]
    val fieldType     = (json \ "fieldTypeId").as[Int]
    val field         = (json \ "field").as[String]
    // Only an object value is parsed; an array, null or absent value gives None.
    val value         = (json \ "value").asOpt[JsObject].map(ListItemJson.read)
    val otherValue    = (json \ "otherValue").asOpt[String]

    RadioValueSnapshot(CustomFieldId(customFieldId), CustomFieldType(fieldType), field, value, otherValue)
  }
}
