/*
 * Converts a play-json value into a NulabAccountSnapshot, where name and uniqueId may be absent.
 */
package backlog
package port.adapter.persistence.json

import play.api.libs.json._

object NulabAccountSnapshotJson {

  import backlog.domain.model.activity._

  def read(json: JsValue): NulabAccountSnapshot = {
    val name = (json \ "name").asOpt[String]
    val uniqueId = (json \ "uniqueId").asOpt[String]
    // Required: as throws JsResultException if nulabId is missing or not a string.
    val nulabId = (json \ "nulabId").as[String]
    NulabAccountSnapshot(nulabId, uniqueId, name)
  }
}
