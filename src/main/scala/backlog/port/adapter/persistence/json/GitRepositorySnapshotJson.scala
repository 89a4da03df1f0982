/*
 * Reads a Git repository snapshot from a JsLookupResult, so a caller can pass an unresolved path;
 * id and name are required.
 */
package backlog
package port.adapter.persistence.json

import domain.model.activity._
import domain.model.git._

import play.api.libs.json._

object GitRepositorySnapshotJson {

  def read(json: JsLookupResult): GitRepositorySnapshot = {
    val id = (json \ "id").as[Int]
    val name = (json \ "name").as[String]
    // A missing or non-string description gives None instead of an error.
    val description = (json \ "description").asOpt[String]

    GitRepositorySnapshot(GitRepositoryId(id), name, description)
  }

}
