/*
 * Converts pull request changelog entries to and from JSON objects, and lists of them to and from
 * JSON arrays.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.pullrequest.PullRequestChangelog
import play.api.libs.json.{Json, JsArray, JsValue}

private[persistence] object PullRequestChangelogJson {

  /**
   * Throws if "field" is missing or not a string, but the two value keys may be absent.
   */
  def read(json: JsValue): PullRequestChangelog = {
    PullRequestChangelog(
      field = (json \ "field").as[String],
      originalValue = (json \ "originalValue").asOpt[String],
      newValue = (json \ "newValue").asOpt[String]
    )
  }

  /**
   * The text must parse to a JSON array, or this throws.
   */
  def read(text: String): Seq[PullRequestChangelog] = {
    Json.parse(text).as[JsArray].value.map(read)
  }

  def write(o: PullRequestChangelog): JsValue = Json.obj(
    "field" -> o.field,
    "newValue" -> o.newValue,
    "originalValue" -> o.originalValue
  )

  def write(o: Seq[PullRequestChangelog]): JsValue = JsArray(o.map(write))

}
