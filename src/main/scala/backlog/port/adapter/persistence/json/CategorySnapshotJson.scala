/*
 * Rebuilds a category snapshot from stored JSON.
 */
package backlog.port.adapter.persistence.json

import play.api.libs.json._
import backlog.domain.model.activity.CategorySnapshot
import backlog.domain.model.project.CategoryId

object CategorySnapshotJson {

  def read(json: JsValue): CategorySnapshot = {
    val id           = (json \ "id").as[Int]
    val name         = (json \ "name").as[String]
    // The display order is optional, so a missing or non-integer value becomes None, while a
    // missing id or name throws.
    val displayOrder = (json \ "displayOrder").asOpt[Int]
    new CategorySnapshot(CategoryId(id), name, displayOrder)
  }

}
