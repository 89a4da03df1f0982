/*
 * Reads a status from JSON by its integer id, throwing if it is missing.
 */
package backlog.port.adapter.persistence.json

import play.api.libs.json._
import backlog.domain.model.project.Status

object StatusJson {

  def read(json: JsValue): Status = Status((json \ "id").as[Int])

}
