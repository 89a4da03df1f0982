/*
 * Reads a project member snapshot from JSON and hands any nested nulabAccount object to
 * NulabAccountSnapshotJson.
 */
package backlog
package port.adapter.persistence.json

import play.api.libs.json._

object ProjectMemberSnapshotJson {

  import backlog.domain.model.activity._
  import backlog.domain.model.space.UserId

  def read(json: JsValue): ProjectMemberSnapshot =
    ProjectMemberSnapshot(
      UserId((json \ "id").as[Int]),
      (json \ "name").asOpt[String],
      (json \ "nulabAccount").asOpt[JsObject] map NulabAccountSnapshotJson.read
    )
}
