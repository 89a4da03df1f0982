/*
 * Reads only the issue id and key_id from an issue-deleted activity payload. Both are required, so
 * a missing or non-integer value throws a JsResultException.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.activity.ProjectActivityIssueDeletedContent
import play.api.libs.json._
import backlog.domain.model.issue.IssueId

object ProjectActivityIssueDeletedContentJson {

  def read(json: JsValue): ProjectActivityIssueDeletedContent = {
    val id = (json \ "id").as[Int]
    val keyId = (json \ "key_id").as[Int]
    ProjectActivityIssueDeletedContent(
      issueId = IssueId(id),
      keyId = keyId
    )
  }

}
