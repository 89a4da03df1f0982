/*
 * Reads a wiki attachment snapshot from JSON and wraps the numeric id in WikiAttachmentId.
 */
package backlog
package port.adapter.persistence.json

import play.api.libs.json._

object WikiAttachmentSnapshotJson {

  import backlog.domain.model.wiki._
  import backlog.domain.model.activity._

  def read(json: JsValue): WikiAttachmentSnapshot = {
    // All three fields are required, so as throws JsResultException on any missing or mistyped
    // value.
    val id = (json \ "id").as[Int]
    val name = (json \ "name").as[String]
    val size = (json \ "size").as[Int]
    WikiAttachmentSnapshot(WikiAttachmentId(id), name, size)
  }
}
