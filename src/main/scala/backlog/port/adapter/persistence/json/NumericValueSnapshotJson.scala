/*
 * Builds a NumericValueSnapshot from a custom-field JSON object with an optional numeric value.
 */
package backlog.port.adapter.persistence.json

import play.api.libs.json._
import backlog.domain.model.activity._
import backlog.domain.model.customfield.definition._

object NumericValueSnapshotJson {

  def read(json: JsValue): NumericValueSnapshot = {
    val customFieldId = (json \ "id").as[Int]
    val fieldType     = (json \ "fieldTypeId").as[Int]
    val field         = (json \ "field").as[String]
    // Only a JSON number yields Some; a numeric string such as "3.5", null or absence gives None.
    val value         = (json \ "value").asOpt[Double]

    NumericValueSnapshot(CustomFieldId(customFieldId), CustomFieldType(fieldType), field, value)

  }
}
