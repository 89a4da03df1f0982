/*
 * Turns a JSON object with an integer id and string content into a CommentSnapshot keyed by
 * CommentId.
 */
package backlog
package port.adapter.persistence.json

import domain.model.activity._
import domain.model.issue._

import play.api.libs.json._

object CommentSnapshotJson {

  def read(json: JsValue): CommentSnapshot = {
    val id = (json \ "id").as[Int]
    val content = (json \ "content").as[String]

    CommentSnapshot(CommentId(id), content)
  }

}
