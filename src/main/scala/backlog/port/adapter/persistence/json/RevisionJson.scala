/*
 * Reads a revision from JSON, keeping rev as a string rather than a number, alongside its comment
 * text.
 */
package backlog
package port.adapter.persistence.json

import domain.model.activity._

import play.api.libs.json._

object RevisionJson {

  def read(json: JsValue): Revision = {
    val rev = (json \ "rev").as[String]
    val comment = (json \ "comment").as[String]

    Revision(rev, comment)
  }

}
