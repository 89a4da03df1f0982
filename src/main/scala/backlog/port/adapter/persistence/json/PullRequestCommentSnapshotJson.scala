/*
 * Builds a pull request comment snapshot from an integer id and string content, wrapping the id in
 * PullRequestCommentId; missing keys make as throw.
 */
package backlog
package port.adapter.persistence.json

import domain.model.activity._
import domain.model.pullrequest._

import play.api.libs.json._

object PullRequestCommentSnapshotJson {

  def read(json: JsValue): PullRequestCommentSnapshot = {
    val id = (json \ "id").as[Int]
    val content = (json \ "content").as[String]

    PullRequestCommentSnapshot(PullRequestCommentId(id), content)
  }

}
