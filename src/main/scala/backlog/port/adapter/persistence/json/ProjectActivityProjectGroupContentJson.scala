/*
 * Builds a project activity's group content from JSON by reading each "parties" element with
 * GroupSnapshotJson.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.activity.ProjectActivityProjectGroupContent
import play.api.libs.json.{JsArray, JsValue}

object ProjectActivityProjectGroupContentJson {

  def read(json: JsValue): ProjectActivityProjectGroupContent = {
    // A missing or non-array "parties" gives an empty list.
    val groups =
      (json \ "parties").asOpt[JsArray].map(_.value).getOrElse(Nil).map(GroupSnapshotJson.read).toList
    ProjectActivityProjectGroupContent(
      groups = groups
    )
  }
}
