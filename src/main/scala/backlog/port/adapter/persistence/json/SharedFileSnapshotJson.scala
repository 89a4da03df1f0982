/*
 * Reads a shared file snapshot from JSON with id, directory, name and size; size is read as Long,
 * so values beyond Int range still parse.
 */
package backlog
package port.adapter.persistence.json

import domain.model.activity._
import domain.model.sharedfile._

import play.api.libs.json._

object SharedFileSnapshotJson {

  def read(json: JsValue): SharedFileSnapshot = {
    val id = (json \ "id").as[Int]
    val dir = (json \ "dir").as[String]
    val name = (json \ "name").as[String]
    val size = (json \ "size").as[Long]

    SharedFileSnapshot(SharedFileId(id), dir, name, size)
  }

}
