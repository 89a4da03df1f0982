/*
 * Builds a GroupSnapshot from a JSON object's integer "id" and string "name"; a missing or
 * mistyped field throws.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.activity.GroupSnapshot
import backlog.domain.model.group.GroupId
import play.api.libs.json._

object GroupSnapshotJson {
  def read(json: JsValue): GroupSnapshot = {
    val id = (json \ "id").as[Int]
    val name = (json \ "name").as[String]
    GroupSnapshot(GroupId(id), name)
  }
}
