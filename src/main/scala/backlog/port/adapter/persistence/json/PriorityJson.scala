/*
 * Reads a priority from stored JSON using only its integer id.
 */
package backlog.port.adapter.persistence.json

import play.api.libs.json._
import backlog.domain.model.project.Priority

object PriorityJson {

  def read(json: JsValue): Priority = Priority((json \ "id").as[Int])

}
