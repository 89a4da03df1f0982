/*
 * Reads one list-option object into a ListItem, throwing if id, name or displayOrder is absent;
 * private, so only this package's snapshot readers use it.
 */
package backlog.port.adapter.persistence.json

import play.api.libs.json._
import backlog.domain.model.customfield.definition._

private object ListItemJson {
  def read(json: JsValue): ListItem = {
    val id           = (json \ "id").as[Int]
    val name         = (json \ "name").as[String]
    val displayOrder = (json \ "displayOrder").as[Int]

    ListItem(id, name, displayOrder)
  }
}
