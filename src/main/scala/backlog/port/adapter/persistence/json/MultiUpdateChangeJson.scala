/*
 * Reads one change of a multi-issue update from JSON; unlike ChangeJson it has no old_value, only
 * field, new_value and type.
 */
package backlog
package port.adapter.persistence.json

import domain.model.activity._

import play.api.libs.json._

object MultiUpdateChangeJson {

  def read(json: JsValue): MultiUpdateChange = {
    val field = (json \ "field").as[String]
    val newValue = (json \ "new_value").as[String]
    val `type` = (json \ "type").as[String]

    MultiUpdateChange(field, newValue, `type`)
  }

}
