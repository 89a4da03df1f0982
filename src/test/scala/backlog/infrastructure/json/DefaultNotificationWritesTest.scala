/*
 * Checks that a notification is written with the resources it points to. A `NotificationJson`
 * combines the notification with the project, an optional issue, comment and pull request data,
 * and the sender. Each part is written under its own key by its own writer.
 */
package backlog.infrastructure.json

import backlog.application.api.issue.CommentJson
import backlog.application.api.notification.NotificationJson
import backlog.domain.model.activity.ProjectActivityId
import backlog.domain.model.issue.{ Comment, CommentId }
import backlog.domain.model.notification.{ Notification, NotificationId, NotificationReason }
import backlog.domain.model.space.UserId
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._

import DefaultNotificationWrites.NotificationPayloadWrites
import JsonFixture._

class DefaultNotificationWritesTest {

  @Test
  def notificationIsWrittenWithWhatItConcerns(): Unit = {
    implicit val c = ctx()
    val comment = Comment(CommentId(70), issue.id, project.id, Some("Fixed?"), Nil, Some(user(2)), at, None, at)
    // alreadyRead is true, resourceAlreadyRead is false and the reason is 2; the assertion below
    // checks each one lands on its own key.
    val n = Notification(NotificationId(90L), ProjectActivityId(100L), true, false, NotificationReason(2), project.id,
      Some(issue.id), Some(comment.id), None, None, UserId(1), UserId(2), at)
    val js = write(NotificationJson(n, project, Some(issueJson), Some(CommentJson(comment, Nil, Nil)), None, None, user(2)))
    assertEquals((90, true, 2, false), ((js \ "id").i, (js \ "alreadyRead").as[Boolean], (js \ "reason").i,
      (js \ "resourceAlreadyRead").as[Boolean]))
    assertEquals(("DEMO", "DEMO-3", "Fixed?", "User 2", atText), ((js \ "project" \ "projectKey").s,
      (js \ "issue" \ "issueKey").s, (js \ "comment" \ "content").s, (js \ "sender" \ "name").s, (js \ "created").s))
    // Absent pull request and pull request comment are written as null.
    assertEquals((JsNull, JsNull), ((js \ "pullRequest").get, (js \ "pullRequestComment").get))
  }
}
