/*
 * Reads the nested repository object through GitRepositorySnapshotJson and wraps the resulting
 * snapshot in a ProjectActivityGitRepositoryCreatedContent; no other field is read.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.activity.ProjectActivityGitRepositoryCreatedContent
import play.api.libs.json.JsValue

object ProjectActivityGitRepositoryCreatedContentJson {

  def read(json: JsValue): ProjectActivityGitRepositoryCreatedContent = {
    val repository = GitRepositorySnapshotJson.read(json \ "repository")
    ProjectActivityGitRepositoryCreatedContent(repository)
  }

}
