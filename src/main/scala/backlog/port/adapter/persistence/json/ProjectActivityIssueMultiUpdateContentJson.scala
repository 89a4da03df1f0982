/*
 * Builds a ProjectActivityIssueMultiUpdateContent from JSON, reading the link and changes arrays
 * element by element through MultiUpdateLinkJson and MultiUpdateChangeJson.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.activity.ProjectActivityIssueMultiUpdateContent
import play.api.libs.json.JsArray
import play.api.libs.json.JsValue

object ProjectActivityIssueMultiUpdateContentJson {

  def read(json: JsValue): ProjectActivityIssueMultiUpdateContent = {
    // tx_id arrives as a JSON string and is parsed to Long, so a non-numeric value throws
    // NumberFormatException.
    val txId = (json \ "tx_id").as[String].toLong
    // A missing comment.content becomes the empty string, but a present non-string value still
    // throws.
    val comment = (json \ "comment" \ "content").asOpt[JsValue].map(_.as[String]).getOrElse("")
    val link = (json \ "link").as[JsArray].value.map(MultiUpdateLinkJson.read)
    val changes = (json \ "changes").as[JsArray].value.map(MultiUpdateChangeJson.read)
    ProjectActivityIssueMultiUpdateContent(txId, comment, link, changes)
  }

}
