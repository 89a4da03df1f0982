/*
 * Reads an optional resolution from stored JSON by its id.
 */
package backlog.port.adapter.persistence.json

import play.api.libs.json._
import backlog.domain.model.project.Resolution

object ResolutionJson {

  /**
   * A missing or non-integer id gives None rather than throwing.
   */
  def read(json: JsValue): Option[Resolution] =
    (json \ "id").asOpt[Int].map { id => Resolution(id) }

}
