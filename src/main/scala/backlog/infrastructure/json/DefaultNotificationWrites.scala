/*
 * Turns a notification view into a JSON object under the caller's user context. Its read flags,
 * reason and creation time are written directly, while the related project, issue, comment, pull
 * request, pull request comment and sender go to the imported project, issue, pull request and
 * user writers.
 */
package backlog.infrastructure.json

import play.api.libs.json.{ JsValue, Json }
import backlog.domain.model.UserContext
import backlog.application.api.notification.NotificationJson

object DefaultNotificationWrites {

  import DateFormat.toIso8601Format
  import JsonConverter._
  import DefaultProjectWrites.ProjectWrites
  import DefaultIssueWrites.{ IssueWrites, CommentWrites }
  import DefaultPullRequestWrites.{ PullRequestWrites, PullRequestCommentWrites }
  import DefaultSpaceWrites.UserWrites

  implicit object NotificationPayloadWrites extends WritesWithContext[NotificationJson] {
    override def writes(o: NotificationJson)(implicit ctx: UserContext): JsValue = Json.obj(
      "id" -> o.notification.id.value,
      "alreadyRead" -> o.notification.alreadyRead,
      "reason" -> o.notification.reason.id,
      "resourceAlreadyRead" -> o.notification.resourceAlreadyRead,
      "project" -> o.project,
      "issue" -> o.issue,
      "comment" -> o.comment,
      "pullRequest" -> o.pullRequest,
      "pullRequestComment" -> o.pullRequestComment,
      "sender" -> o.sender,
      "created" -> toIso8601Format(o.notification.created)
    )
  }

}
