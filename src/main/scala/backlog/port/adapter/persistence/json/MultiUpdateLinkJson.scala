/*
 * Reads one issue link from a multi-issue update, converting the string id and key_id to Int and
 * adding an optional nested comment.
 */
package backlog
package port.adapter.persistence.json

import domain.model.activity._
import domain.model.issue._

import play.api.libs.json._

object MultiUpdateLinkJson {

  def read(json: JsValue): MultiUpdateLink = {
    val id = (json \ "id").as[String].toInt
    val keyId = (json \ "key_id").as[String].toInt
    val title = (json \ "title").as[String]
    // An absent comment key gives None; any value found is handed to MultiUpdateLinkCommentJson.
    val comment = (json \ "comment").asOpt[JsValue].map(MultiUpdateLinkCommentJson.read)

    MultiUpdateLink(IssueId(id), keyId, title, comment)
  }

}
