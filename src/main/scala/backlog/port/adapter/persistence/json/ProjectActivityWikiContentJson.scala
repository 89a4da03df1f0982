/*
 * Builds a ProjectActivityWikiContent from JSON, wrapping id in a WikiId and reading each
 * attachment and shared file through its own snapshot reader.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.activity.ProjectActivityWikiContent
import backlog.domain.model.wiki.WikiId
import play.api.libs.json.JsArray
import play.api.libs.json.JsValue

object ProjectActivityWikiContentJson {

  def read(json: JsValue): ProjectActivityWikiContent = {
    val id = (json \ "id").as[Int]
    val name = (json \ "name").as[String]
    val content = (json \ "content").as[String]
    // Unlike id, name and content, a missing diff or version gives None rather than an exception.
    val diff = (json \ "diff").asOpt[String]
    val version = (json \ "version").asOpt[Int]
    // A missing or non-array attachments or sharedFiles value reads as an empty list, because
    // asOpt yields None.
    val attachments =
      (json \ "attachments").asOpt[JsArray].map(_.value).getOrElse(Nil).map(WikiAttachmentSnapshotJson.read)
    val sharedFiles =
      (json \ "sharedFiles").asOpt[JsArray].map(_.value).getOrElse(Nil).map(SharedFileSnapshotJson.read)
    ProjectActivityWikiContent(WikiId(id), name, content, diff, version, attachments, sharedFiles)
  }

}
