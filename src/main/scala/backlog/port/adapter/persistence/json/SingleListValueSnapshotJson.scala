/*
 * Builds a SingleListValueSnapshot from a custom-field JSON object holding at most one chosen
 * ListItem.
 */
package backlog.port.adapter.persistence.json

import play.api.libs.json._
import backlog.domain.model.activity._
import backlog.domain.model.customfield.definition._

object SingleListValueSnapshotJson {

  def read(json: JsValue): SingleListValueSnapshot = {
    val customFieldId = (json \ "id").as[Int]
    val fieldType     = (json \ "fieldTypeId").as[Int]
    val field         = (json \ "field").as[String]
    // A non-object value gives None, but an object missing id, name or displayOrder throws.
    val value         = (json \ "value").asOpt[JsObject].map(ListItemJson.read)

    SingleListValueSnapshot(CustomFieldId(customFieldId), CustomFieldType(fieldType), field, value)
  }
}
