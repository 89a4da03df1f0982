/*
 * Checks how an issue and an issue comment are written. The issue test reads single paths out of
 * the written `issueJson` fixture, covering nested status, priority, users, custom fields,
 * attachments, shared files and stars. A second test shows that shared files depend on the
 * viewer's role. The comment test covers change-log entries and notified users written inside a
 * `CommentJson`.
 */
package backlog.infrastructure.json

import backlog.application.api.issue.CommentJson
import backlog.domain.model.issue._
import backlog.domain.model.notification.{ NotificationId, NotificationReason, NotifiedUser }
import backlog.domain.model.space.Role
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._

import DefaultIssueWrites._
import DefaultSpaceWrites.UserWrites
import JsonFixture._

class DefaultIssueWritesTest {

  @Test
  def issueIsWrittenWithItsNestedValuesAttachmentsAndStars(): Unit = {
    // A developer viewer, so shared files are included in this test.
    implicit val c = ctx(user(7, Role.Developer))
    val js = write(issueJson)
    // `keyId` 3 comes from the issue key `DEMO-3`. The category and version ids are read from the
    // first element of their arrays.
    assertEquals(Seq(30, 10, 3, 4, 5, 6, 29), Seq(js \ "id", js \ "projectId", js \ "keyId", js \ "issueType" \ "id",
      js \ "category" \ 0 \ "id", js \ "versions" \ 0 \ "id", js \ "parentIssueId").map(_.i))
    assertEquals("DEMO-3", (js \ "issueKey").s)
    // The status name comes from the fixture's messages entry for status 2, not from the status
    // constant's own name.
    assertEquals(Json.obj("id" -> 2, "name" -> "処理中"), (js \ "status").get)
    assertEquals(Json.obj("id" -> 3, "name" -> "Normal"), (js \ "priority").get)
    // A missing resolution is written as null, while empty milestones are written as an empty
    // array.
    assertEquals(JsNull, (js \ "resolution").get)
    assertEquals(Json.arr(), (js \ "milestone").get)
    // Issue start dates are written as midnight-UTC instants, and a missing due date as null.
    assertEquals("2024-03-01T00:00:00Z", (js \ "startDate").s)
    assertEquals(JsNull, (js \ "dueDate").get)
    // The float 1.125 is expected as 1.12 and 0.1 as exactly 0.1, so hours are written as decimals
    // with two places, this halfway value going down.
    assertEquals(BigDecimal("1.12"), (js \ "estimatedHours").as[BigDecimal])
    assertEquals(BigDecimal("0.1"), (js \ "actualHours").as[BigDecimal])
    assertEquals("User 2", (js \ "assignee" \ "name").s)
    assertEquals(2, (js \ "createdUser" \ "id").i)
    assertEquals(atText, (js \ "created").s)
    // An issue's custom field is written in value shape: the field name under `name` and the text
    // as `value`, with no `otherValue` key.
    assertEquals(Json.obj("id" -> 20, "fieldTypeId" -> 1, "name" -> "Browser", "value" -> "Firefox"),
      (js \ "customFields" \ 0).get)
    // The attachment's creator is written with the same user writer the test imports.
    assertEquals(Json.obj("id" -> 40, "name" -> "log.txt", "size" -> 12, "createdUser" -> write(user(2)),
      "created" -> atText), (js \ "attachments" \ 0).get)
    assertEquals("spec.pdf", (js \ "sharedFiles" \ 0 \ "name").s)
    assertEquals(3, (js \ "stars" \ 0 \ "presenter" \ "id").i)
  }

  @Test
  def sharedFilesAreShownToAdminsAndDevelopersOnly(): Unit = {
    // The admin context from `ctx()` sees the single fixture shared file, while a reporter gets an
    // empty array rather than a missing key.
    assertEquals(1, (write(issueJson)(IssueWrites, ctx()) \ "sharedFiles").as[JsArray].value.size)
    assertEquals(Json.arr(), (write(issueJson)(IssueWrites, ctx(user(7, Role.Reporter))) \ "sharedFiles").get)
  }

  @Test
  def commentWritesItsChangeLogWithStatusNamesAndItsNotifications(): Unit = {
    implicit val c = ctx()
    // Three changes: a status change, an attachment change carrying its info, and a summary change
    // whose original value is an empty string.
    val changes = Seq(
      Changelog("status", Some("In Progress"), Some("Open"), None, None, None, None),
      Changelog("attachment", Some("log.txt"), None, Some(AttachmentInfo(AttachmentId(40), "log.txt")), None, None, None),
      Changelog("summary", Some("Crash"), Some(""), None, None, None, None))
    val comment = Comment(CommentId(70), issue.id, project.id, Some("Fixed?"), changes, Some(user(2)), at, None,
      at.plusHours(1))
    // One notified user (user 3) with alreadyRead false and resourceAlreadyRead true.
    val js = write(CommentJson(comment, Nil, List(NotifiedUser(NotificationId(80L), false, true, NotificationReason(2), user(3)))))
    assertEquals(70, (js \ "id").i)
    assertEquals("Fixed?", (js \ "content").s)
    // The status change's new value is replaced by the localized status name from messages, while
    // the original value `Open` is written as given. Empty info fields are written as nulls.
    assertEquals(Json.obj("field" -> "status", "newValue" -> "処理中", "originalValue" -> "Open", "attachmentInfo" -> JsNull,
      "attributeInfo" -> JsNull, "notificationInfo" -> JsNull), (js \ "changeLog" \ 0).get)
    assertEquals(Json.obj("id" -> 40, "name" -> "log.txt"), (js \ "changeLog" \ 1 \ "attachmentInfo").get)
    // An empty original value stays an empty string and is not turned into null.
    assertEquals("", (js \ "changeLog" \ 2 \ "originalValue").s)
    // Updated is one hour after `at`, 10:04:05 in UTC.
    assertEquals("2024-03-05T10:04:05Z", (js \ "updated").s)
    assertEquals(Json.obj("id" -> 80, "alreadyRead" -> false, "reason" -> 2, "user" -> write(user(3)),
      "resourceAlreadyRead" -> true), (js \ "notifications" \ 0).get)
  }
}
