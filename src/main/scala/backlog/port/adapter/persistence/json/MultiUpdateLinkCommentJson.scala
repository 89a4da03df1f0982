/*
 * Reads the comment attached to a multi-update link, requiring an integer id and string content;
 * MultiUpdateLinkJson calls it for its optional comment key.
 */
package backlog
package port.adapter.persistence.json

import domain.model.activity._
import domain.model.issue._

import play.api.libs.json._

object MultiUpdateLinkCommentJson {

  def read(json: JsValue): MultiUpdateLinkComment = {
    val id = (json \ "id").as[Int]
    val content = (json \ "content").as[String]

    MultiUpdateLinkComment(CommentId(id), content)
  }

}
