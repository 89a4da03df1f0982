/*
 * Turns a JSON object with id, dir, name and size into a ProjectActivityFileContent, wrapping the
 * integer id in a SharedFileId.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.activity.ProjectActivityFileContent
import backlog.domain.model.sharedfile.SharedFileId
import play.api.libs.json.JsValue

object ProjectActivityFileContentJson {

  def read(json: JsValue): ProjectActivityFileContent = {
    // Each field is required: as throws a JsResultException when it is absent or of the wrong
    // type.
    val id = (json \ "id").as[Int]
    val dir = (json \ "dir").as[String]
    val name = (json \ "name").as[String]
    val size = (json \ "size").as[Long]
    ProjectActivityFileContent(SharedFileId(id), dir, name, size)
  }

}
