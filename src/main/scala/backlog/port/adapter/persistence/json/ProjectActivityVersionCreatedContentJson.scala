/*
 * Decodes the content of a newly created version, where "id" and "name" are required and both
 * dates and "description" are optional.
 */
package backlog.port.adapter.persistence.json

import java.time.LocalDate

import backlog.domain.model.activity.ProjectActivityVersionContent
import backlog.domain.model.project.VersionId
import play.api.libs.json.JsValue

object ProjectActivityVersionCreatedContentJson {
  def read(json: JsValue): ProjectActivityVersionContent = {
    val id = (json \ "id").as[Int]
    val name = (json \ "name").as[String]
    // A date string that Play's default LocalDate reads cannot parse gives None here, just as a
    // missing key does.
    val startDate = (json \ "start_date").asOpt[LocalDate]
    val referenceDate = (json \ "reference_date").asOpt[LocalDate]
    val description = (json \ "description").asOpt[String]
    ProjectActivityVersionContent(VersionId(id), name, startDate, referenceDate, description)
  }
}
