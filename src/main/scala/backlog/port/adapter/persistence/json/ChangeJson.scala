/*
 * Reads a change record from JSON, where field, new_value, old_value and type are all required
 * strings, and as throws when one is absent or not a string.
 */
package backlog
package port.adapter.persistence.json

import domain.model.activity._

import play.api.libs.json._

object ChangeJson {

  def read(json: JsValue): Change = {
    val field = (json \ "field").as[String]
    val newValue = (json \ "new_value").as[String]
    val oldValue = (json \ "old_value").as[String]
    val `type` = (json \ "type").as[String]

    Change(field, newValue, oldValue, `type`)
  }

}
