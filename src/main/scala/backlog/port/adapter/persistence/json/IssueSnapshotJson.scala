/*
 * Builds an IssueSnapshot from four JSON fields, wrapping "id" in IssueId but keeping "key_id" a
 * plain Int; any absent or mistyped field throws a JsResultException.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.activity.IssueSnapshot
import backlog.domain.model.issue.IssueId
import play.api.libs.json._

object IssueSnapshotJson {
  def read(json: JsValue): IssueSnapshot = {
    val id: Int = (json \ "id").as[Int]
    val keyId: Int = (json \ "key_id").as[Int]
    val summary: String = (json \ "summary").as[String]
    val description: String = (json \ "description").as[String]
    IssueSnapshot(IssueId(id), keyId, summary, description)
  }
}
