/*
 * Reads an activity's integer id and numeric type from JSON, wrapping them as ProjectActivityId
 * and ActivityType.
 */
package backlog
package port.adapter.persistence.json

import domain.model.activity._

import play.api.libs.json._

object ProjectActivityFragmentJson {

  def read(json: JsValue): ProjectActivityFragment = {
    val id = (json \ "id").as[Int]
    val `type` = (json \ "type").as[Int]

    ProjectActivityFragment(ProjectActivityId(id), ActivityType(`type`))
  }

}
