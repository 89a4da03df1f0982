/*
 * Decodes the content of an activity that edits project members, passing each "users" element and
 * each "group_project_activities" element to its own reader.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.activity.ProjectActivityEditMemberContent
import play.api.libs.json.{JsArray, JsValue}

object ProjectActivityEditMemberContentJson {
  def read(json: JsValue): ProjectActivityEditMemberContent = {
    // A missing or non-array "users" or "group_project_activities" yields an empty list rather
    // than an error.
    val users = (json \ "users").asOpt[JsArray].map(_.value).getOrElse(Nil).map(ProjectMemberSnapshotJson.read)
    val groupProjectActivities = (json \ "group_project_activities").asOpt[JsArray].map(_.value)
                                   .getOrElse(Nil).map(ProjectActivityFragmentJson.read)
    val comment = (json \ "comment").asOpt[String]
    ProjectActivityEditMemberContent(users, groupProjectActivities, comment)
  }
}
