/*
 * Builds a DateValueSnapshot from a custom-field JSON object whose value holds an optional date.
 */
package backlog.port.adapter.persistence.json

import java.time.LocalDate

import play.api.libs.json._
import backlog.domain.model.activity._
import backlog.domain.model.customfield.definition._

object DateValueSnapshotJson {

  def read(json: JsValue): DateValueSnapshot = {
    val customFieldId = (json \ "id").as[Int]
    val fieldType     = (json \ "fieldTypeId").as[Int]
    val field         = (json \ "field").as[String]
    // Missing, null or unparseable dates become None rather than failing, while id, fieldTypeId
    // and field must be present or reading throws.
    val value         = (json \ "value").asOpt[LocalDate]

    DateValueSnapshot(CustomFieldId(customFieldId), CustomFieldType(fieldType), field, value)
  }
}
