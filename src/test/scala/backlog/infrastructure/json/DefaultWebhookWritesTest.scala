/*
 * Checks the JSON sent to webhooks. `event` wraps content in a `WebhookEvent` for the fixture
 * project, written with user 2 as creator. Issue content here uses plain local dates and a `field`
 * key for custom fields, unlike the activity writer. A content type without a webhook form makes
 * writing throw. The last test covers the stored webhook setting.
 */
package backlog.infrastructure.json

import java.time.LocalDate

import backlog.application.api.webhook.WebhookJson
import backlog.application.job.WebhookEvent
import backlog.domain.model.activity._
import backlog.domain.model.customfield.definition.{ CustomFieldId, CustomFieldType, ListItem }
import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.project.{ Priority, Status }
import backlog.domain.model.space.UserId
import backlog.domain.model.webhook.{ Webhook, WebhookId }
import backlog.domain.model.wiki.WikiId
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.Executable
import play.api.libs.json._

import DefaultWebhookWrites._
import JsonFixture._

class DefaultWebhookWritesTest {

  implicit val c = ctx()

  /**
   * Every event has id 200, no notifications and user 2 as creator, so only the type and content
   * vary.
   */
  private def event(t: ActivityType, content: ProjectActivityContent) =
    write(WebhookEvent(ProjectActivityId(200L), project, t, content, Nil, Some(user(2)), at))

  @Test
  def issueCreatedCarriesTheIssueWithLocalDatesAndCustomFields(): Unit = {
    // New issue with Low priority, InProgress status, a start date and two custom field values: a
    // date and a checkbox with other text `BSD`.
    val created = ProjectActivityIssueCreatedContent(issue.id, 3, "Crash", "On start", None, None, Some(Priority.Low),
      Some(Status.InProgress), issueContent.assignee, Nil, issueContent.versions, Nil, Some(LocalDate.of(2024, 3, 1)), None,
      None, None, None, List(
        DateValueSnapshot(CustomFieldId(21), CustomFieldType.DateFieldType, "Due", Some(LocalDate.of(2024, 3, 10))),
        CheckBoxValueSnapshot(CustomFieldId(22), CustomFieldType.CheckBoxFieldType, "OS", List(ListItem(1, "Linux", 0)),
          Some("BSD"))), Nil)
    val js = event(ActivityType.IssueCreated, created)
    // IssueCreated is written as type 1, and the creator as a full user object.
    assertEquals((200, 1, "DEMO", "User 2", atText), ((js \ "id").i, (js \ "type").i, (js \ "project" \ "projectKey").s,
      (js \ "createdUser" \ "name").s, (js \ "created").s))
    val content = (js \ "content").get
    // Issue and version start dates are written as plain `yyyy-MM-dd` strings here, not as UTC
    // instants.
    assertEquals((30, 3, "2024-03-01", "2024-03-01"), ((content \ "id").i, (content \ "key_id").i,
      (content \ "startDate").s, (content \ "versions" \ 0 \ "startDate").s))
    // The status name is the constant's own `In Progress`, not the messages text the issue writer
    // uses.
    assertEquals(Json.obj("id" -> 2, "name" -> "In Progress"), (content \ "status").get)
    // A user snapshot is written with five fields, and its missing language as null.
    assertEquals(Json.obj("id" -> 2, "userId" -> "user2", "name" -> "User 2", "roleType" -> 2, "lang" -> JsNull),
      (content \ "assignee").get)
    // Custom fields use `field` for the name. The date value is a local date, and the checkbox
    // keeps its items and other text.
    assertEquals(Json.arr(
      Json.obj("id" -> 21, "fieldTypeId" -> 4, "field" -> "Due", "value" -> "2024-03-10"),
      Json.obj("id" -> 22, "fieldTypeId" -> 7, "field" -> "OS",
        "value" -> Json.arr(Json.obj("id" -> 1, "name" -> "Linux", "displayOrder" -> 0)), "otherValue" -> "BSD")),
      (content \ "customFields").get)
  }

  @Test
  def issueUpdateWikiAndMemberEditContentsAreWritten(): Unit = {
    val updated = event(ActivityType.IssueUpdated, issueContent) \ "content"
    // Estimated hours 2.5 and the shared file name come from the `issueContent` fixture.
    assertEquals(("2024-03-01", 2.5, "spec.pdf", "Fixed?"), ((updated \ "startDate").s, (updated \ "estimatedHours").as[Double],
      (updated \ "shared_files" \ 0 \ "name").s, (updated \ "comment" \ "content").s))
    assertEquals(Json.obj("field" -> "status", "new_value" -> "2", "old_value" -> "1", "type" -> "standard"),
      (updated \ "changes" \ 0).get)

    val page = ProjectActivityWikiContent(WikiId(150), "Home", "# Hello", Some("+ Hello"), None, Nil, Nil)
    // A wiki page without a version leaves the `version` key out entirely, while 4 is written when
    // set.
    assertFalse((event(ActivityType.WikiUpdated, page) \ "content").as[JsObject].keys("version"))
    assertEquals(4, (event(ActivityType.WikiUpdated, page.copy(version = Some(4))) \ "content" \ "version").i)

    val edit = ProjectActivityEditMemberContent(List(ProjectMemberSnapshot(UserId(5), None,
      Some(NulabAccountSnapshot("nid5", None, None)))), Nil, Some("welcome"))
    // A member's missing name is written as null. The snapshot's missing nulab name and uniqueId
    // become empty strings, and the comment is written as given.
    assertEquals(Json.obj("users" -> Json.arr(Json.obj("id" -> 5, "name" -> JsNull,
      "nulabAccount" -> Json.obj("name" -> "", "uniqueId" -> "", "nulabId" -> "nid5"))),
      "group_project_activities" -> Json.arr(), "comment" -> "welcome"),
      (event(ActivityType.ProjectUserAdded, edit) \ "content").get)
  }

  @Test
  def contentWithoutWebhookShapeFailsTheEvent(): Unit = {
    val push = ProjectActivityGitPushedContent("create", "refs/heads/main", GitRepositorySnapshot(GitRepositoryId(9), "app",
      None), 0, "commit", Nil)
    // Git push content has no webhook form, so writing the event throws
    // UnsupportedOperationException.
    assertThrows(classOf[UnsupportedOperationException], new Executable {
      def execute(): Unit = event(ActivityType.GitPushed, push)
    })
  }

  @Test
  def webhookSettingIsWritten(): Unit = {
    val hook = Webhook(WebhookId(210), project.id, "CI", "build", "https://ci.example.test/hook", false,
      List(ActivityType.IssueCreated, ActivityType.WikiUpdated), 0, Some(UserId(2)), at, None, at)
    // Activity types IssueCreated and WikiUpdated are written as ids 1 and 6. Absent creator and
    // updater users are null.
    assertEquals(Json.obj("id" -> 210, "name" -> "CI", "description" -> "build", "hookUrl" -> "https://ci.example.test/hook",
      "allEvent" -> false, "activityTypeIds" -> Json.arr(1, 6), "created" -> atText, "createdUser" -> JsNull,
      "updated" -> atText, "updatedUser" -> JsNull), write(WebhookJson(hook, None, None)))
  }
}
