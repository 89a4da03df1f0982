/*
 * Decodes the content of an updated version, requiring "id" and "name" and mapping each "changes"
 * element through VersionChangeJson.read.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.activity.ProjectActivityVersionUpdatedContent
import backlog.domain.model.project.VersionId
import play.api.libs.json.{JsArray, JsValue}

object ProjectActivityVersionUpdatedContentJson {
  def read(json: JsValue): ProjectActivityVersionUpdatedContent = {
    val id = (json \ "id").as[Int]
    val name = (json \ "name").as[String]
    // A missing or non-array "changes" becomes an empty list, so an update that lists no changes
    // still decodes.
    val changes = (json \ "changes").asOpt[JsArray].map(_.value).getOrElse(Nil).map(VersionChangeJson.read)
    ProjectActivityVersionUpdatedContent(VersionId(id), name, changes)
  }
}
