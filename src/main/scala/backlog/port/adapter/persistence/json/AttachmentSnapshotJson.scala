/*
 * Builds an AttachmentSnapshot from a JSON object's required id, name and size fields, wrapping
 * the integer id in AttachmentId.
 */
package backlog
package port.adapter.persistence.json

import domain.model.activity._
import domain.model.issue._

import play.api.libs.json._

object AttachmentSnapshotJson {

  def read(json: JsValue): AttachmentSnapshot = {
    val id = (json \ "id").as[Int]
    val name = (json \ "name").as[String]
    val size = (json \ "size").as[Int]

    AttachmentSnapshot(AttachmentId(id), name, size)
  }

}
