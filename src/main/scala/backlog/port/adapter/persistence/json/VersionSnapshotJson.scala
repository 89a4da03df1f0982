/*
 * Rebuilds a version snapshot from stored JSON. The dates are parsed as LocalDate, and archived is
 * accepted either as a JSON boolean or as a string.
 */
package backlog.port.adapter.persistence.json

import java.time.LocalDate
import play.api.libs.json._
import backlog.domain.model.activity.VersionSnapshot
import backlog.domain.model.project.{ ProjectId, VersionId }

object VersionSnapshotJson {

  def read(json: JsValue): VersionSnapshot = {
    val id             = (json \ "id").as[Int]
    val projectId      = (json \ "projectId").as[Int]
    val name           = (json \ "name").as[String]
    val description    = (json \ "description").asOpt[String]
    // A missing date, or one that Play's LocalDate reads cannot parse, becomes None instead of
    // failing the whole read.
    val startDate      = (json \ "startDate").asOpt[LocalDate]
    val releaseDueDate = (json \ "releaseDueDate").asOpt[LocalDate]
    val displayOrder   = (json \ "displayOrder").asOpt[Int]
    // "archived" may be stored either as a boolean or as its string form
    val archived = (json \ "archived").get match {
      // toBoolean accepts "true" or "false" in any letter case, so "TRUE" gives true; any other
      // string throws IllegalArgumentException.
      case JsString(value)  => value.toBoolean
      case JsBoolean(value) => value
      // A number, a JSON null or any other type lands here, and a missing key has already thrown
      // at get.
      case _                => throw new IllegalStateException
    }
    // archived is always wrapped in Some, because every path that reaches this line has read a
    // boolean.
    new VersionSnapshot(
      VersionId(id),
      ProjectId(projectId),
      name,
      description,
      startDate,
      releaseDueDate,
      displayOrder,
      Some(archived)
    )
  }

}
