/*
 * Builds a MultiListValueSnapshot from a custom-field JSON object, turning its value array into
 * ListItems via ListItemJson.
 */
package backlog.port.adapter.persistence.json

import play.api.libs.json._
import backlog.domain.model.activity._
import backlog.domain.model.customfield.definition._

object MultiListValueSnapshotJson {

  def read(json: JsValue): MultiListValueSnapshot = {
    val customFieldId = (json \ "id").as[Int]
    val fieldType     = (json \ "fieldTypeId").as[Int]
    val field         = (json \ "field").as[String]
    // A missing or non-array value becomes an empty list, but any malformed element still throws.
    val value         = (json \ "value").asOpt[JsArray].map(_.value).getOrElse(Nil).map(ListItemJson.read)

    MultiListValueSnapshot(CustomFieldId(customFieldId), CustomFieldType(fieldType), field, value)
  }
}
