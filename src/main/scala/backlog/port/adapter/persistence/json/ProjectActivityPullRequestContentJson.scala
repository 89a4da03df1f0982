/*
 * Decodes pull-request activity content by reading the scalar fields directly and handing the
 * nested comment, changes, issue and repository to their own readers; required fields throw when
 * absent.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.activity.{GitRepositorySnapshot, IssueSnapshot, ProjectActivityPullRequestContent, PullRequestChange, PullRequestCommentSnapshot}
import backlog.domain.model.pullrequest.PullRequestId
import play.api.libs.json._

object ProjectActivityPullRequestContentJson {
  def read(json: JsValue): ProjectActivityPullRequestContent = {
    val id: Int = (json \ "id").as[Int]
    val number: Int = (json \ "number").as[Int]
    val summary: String = (json \ "summary").as[String]
    val description: String = (json \ "description").as[String]
    // asOpt gives None both when "diff" is absent and when it holds a non-string such as a number.
    val diff: Option[String] = (json \ "diff").asOpt[String]
    val comment: Option[PullRequestCommentSnapshot] = (json \ "comment").asOpt[JsObject].map(PullRequestCommentSnapshotJson.read)
    // Unlike the optional sections, "changes" must be an array, so an absent key throws instead of
    // giving an empty Seq.
    val changes: Seq[PullRequestChange] = (json \ "changes").as[JsArray].value.map(PullRequestChangeJson.read)
    val issue: Option[IssueSnapshot] = (json \ "issue").asOpt[JsObject].map(IssueSnapshotJson.read)
    val repository: GitRepositorySnapshot = GitRepositorySnapshotJson.read(json \ "repository")
    ProjectActivityPullRequestContent(
      PullRequestId(id),
      number,
      summary,
      description,
      diff,
      comment,
      changes,
      issue,
      repository
    )
  }
}
