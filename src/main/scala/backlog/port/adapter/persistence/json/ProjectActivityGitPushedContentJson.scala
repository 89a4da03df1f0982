/*
 * Builds a ProjectActivityGitPushedContent from a push activity's JSON, passing the nested
 * repository object to GitRepositorySnapshotJson and each element of revisions to RevisionJson.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.activity.ProjectActivityGitPushedContent
import play.api.libs.json.JsArray
import play.api.libs.json.JsValue

object ProjectActivityGitPushedContentJson {

  def read(json: JsValue): ProjectActivityGitPushedContent = {
    val changeType = (json \ "change_type").as[String]
    val ref = (json \ "ref").as[String]
    val repository = GitRepositorySnapshotJson.read(json \ "repository")
    // revision_count is taken as given and is never checked against the number of elements in
    // revisions.
    val revisionCount = (json \ "revision_count").as[Int]
    val revisionType = (json \ "revision_type").as[String]
    val revisions = (json \ "revisions").as[JsArray].value.map(RevisionJson.read)
    ProjectActivityGitPushedContent(changeType, ref, repository, revisionCount, revisionType, revisions)
  }

}
