/*
 * Reads a pull request field change from JSON, requiring field, new_value and old_value strings
 * but, unlike ChangeJson, no type.
 */
package backlog
package port.adapter.persistence.json

import domain.model.activity._

import play.api.libs.json._

object PullRequestChangeJson {

  def read(json: JsValue): PullRequestChange = {
    val field = (json \ "field").as[String]
    val newValue = (json \ "new_value").as[String]
    val oldValue = (json \ "old_value").as[String]

    PullRequestChange(field, newValue, oldValue)
  }

}
