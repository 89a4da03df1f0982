/*
 * Builds a VersionChange from the required string fields "field", "new_value" and "old_value"; a
 * missing or non-string value, including JSON null, throws.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.activity.VersionChange
import play.api.libs.json.JsValue

object VersionChangeJson {
  def read(json: JsValue): VersionChange = {
    val field = (json \ "field").as[String]
    val newValue = (json \ "new_value").as[String]
    val oldValue = (json \ "old_value").as[String]
    VersionChange(field, newValue, oldValue)
  }
}
