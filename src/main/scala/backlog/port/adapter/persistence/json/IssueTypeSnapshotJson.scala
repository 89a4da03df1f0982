/*
 * Rebuilds an issue type snapshot from stored JSON, wrapping its integer ids in their typed id
 * classes.
 */
package backlog.port.adapter.persistence.json

import play.api.libs.json._
import backlog.domain.model.activity.IssueTypeSnapshot
import backlog.domain.model.project.{ ProjectId, IssueTypeId }

object IssueTypeSnapshotJson {

  def read(json: JsValue): IssueTypeSnapshot = {
    val id           = (json \ "id").as[Int]
    val projectId    = (json \ "projectId").as[Int]
    val name         = (json \ "name").as[String]
    // Only displayOrder is optional; id, projectId, name and color must all be present with the
    // right types, or as throws.
    val displayOrder = (json \ "displayOrder").asOpt[Int]
    val color        = (json \ "color").as[String]
    new IssueTypeSnapshot(IssueTypeId(id), ProjectId(projectId), name, displayOrder, color)
  }

}
