/*
 * Reads an issue link from JSON, where id and key_id arrive as strings and are converted to Int.
 */
package backlog
package port.adapter.persistence.json

import domain.model.activity._
import domain.model.issue._

import play.api.libs.json._

object LinkJson {

  def read(json: JsValue): Link = {
    // toInt throws NumberFormatException on text that is not a whole number.
    val id = (json \ "id").as[String].toInt
    val keyId = (json \ "key_id").as[String].toInt
    val title = (json \ "title").as[String]

    Link(IssueId(id), keyId, title)
  }

}
