/*
 * Reads the required rev number and comment text from JSON into a ProjectActivitySVNContent; if
 * either field is absent, as throws.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.activity.ProjectActivitySVNContent
import play.api.libs.json.JsValue

object ProjectActivitySVNContentJson {

  def read(json: JsValue): ProjectActivitySVNContent = {
    val rev = (json \ "rev").as[Int]
    val comment = (json \ "comment").as[String]
    ProjectActivitySVNContent(rev, comment)
  }

}
