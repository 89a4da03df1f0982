/*
 * Checks the JSON for project activities: the common envelope of id, numeric type, project,
 * created time and notifications, and the type-specific `content` object with snake_case keys.
 * `activity` wraps each activity with the fixture project and one notified user, and the tests
 * cover an issue update, a Git push and a member addition.
 */
package backlog.infrastructure.json

import backlog.application.api.activity.ProjectActivityJson
import backlog.domain.model.activity._
import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.notification.{ NotificationId, NotificationReason, NotifiedUser }
import backlog.domain.model.space.UserId
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._

import DefaultProjectActivityWrites.ProjectActivityPayloadWrites
import DefaultSpaceWrites.UserWrites
import JsonFixture._

class DefaultProjectActivityWritesTest {

  implicit val c = ctx()

  /**
   * Every written activity carries user 3 as its notified user. `editMembers` supplies the full
   * users written for member edits.
   */
  private def activity(a: ProjectActivity, editMembers: List[backlog.domain.model.space.User] = Nil) =
    write(ProjectActivityJson(a, project, List(NotifiedUser(NotificationId(80L), false, false, NotificationReason(1),
      user(3))), None, editMembers))

  @Test
  def issueUpdateIsWrittenWithLocalizedChanges(): Unit = {
    val js = activity(ProjectActivityIssueUpdated(ProjectActivityId(100L), project.id, issueContent, Some(UserId(2)), at,
      None, at))
    // IssueUpdated is written as type 2. `createdUser` is null, and the notified user's id is 3.
    assertEquals((100, 2, "DEMO", atText, JsNull, 3), ((js \ "id").i, (js \ "type").i, (js \ "project" \ "projectKey").s,
      (js \ "created").s, (js \ "createdUser").get, (js \ "notifications" \ 0 \ "user" \ "id").i))
    // The change's `field_text` is the messages label for `lbl.changelog.status` (`Status`).
    // `assigner` has no messages entry, so its key `lbl.changelog.assigner` is written as is.
    // Change values stay raw strings.
    assertEquals(Json.obj("id" -> 30, "key_id" -> 3, "summary" -> "Crash", "description" -> "On start",
      "comment" -> Json.obj("id" -> 70, "content" -> "Fixed?"),
      "changes" -> Json.arr(
        Json.obj("field" -> "status", "field_text" -> "Status", "new_value" -> "2", "old_value" -> "1", "type" -> "standard"),
        Json.obj("field" -> "assigner", "field_text" -> "lbl.changelog.assigner", "new_value" -> "User 2", "old_value" -> "",
          "type" -> "standard")),
      "attachments" -> Json.arr(Json.obj("id" -> 40, "name" -> "log.txt", "size" -> 12)),
      "shared_files" -> Json.arr(Json.obj("id" -> 60, "dir" -> "/docs/", "name" -> "spec.pdf", "size" -> 2048))),
      (js \ "content").get)
  }

  @Test
  def gitPushAndMemberEditAreWritten(): Unit = {
    val push = ProjectActivityGitPushedContent("create", "refs/heads/main", GitRepositorySnapshot(GitRepositoryId(9), "app",
      None), 1, "commit", List(Revision("abc123", "first")))
    val pushed = activity(ProjectActivityGitPushed(ProjectActivityId(101L), project.id, push, None, at, None, at))
    assertEquals(12, (pushed \ "type").i)
    // Push content keeps the snapshot's repository (null description) and the revisions as rev and
    // comment pairs.
    assertEquals(Json.obj("repository" -> Json.obj("id" -> 9, "name" -> "app", "description" -> JsNull),
      "change_type" -> "create", "revision_type" -> "commit", "ref" -> "refs/heads/main", "revision_count" -> 1,
      "revisions" -> Json.arr(Json.obj("rev" -> "abc123", "comment" -> "first"))), (pushed \ "content").get)

    val edit = ProjectActivityEditMemberContent(List(ProjectMemberSnapshot(UserId(5), Some("User 5"), None)),
      List(ProjectActivityFragment(ProjectActivityId(103L), ActivityType.ProjectUserAdded)), None)
    val added = activity(ProjectActivityProjectUserAdded(ProjectActivityId(102L), project.id, edit, None, at, None, at),
      List(user(5)))
    // ProjectUserAdded is type 15, as is the grouped fragment's type below.
    assertEquals(15, (added \ "type").i)
    // Users come from the full `editMembers` list written by the user writer. The fragment is
    // reduced to id and type, and a missing comment becomes an empty string.
    assertEquals(Json.obj("users" -> Json.arr(write(user(5))),
      "group_project_activities" -> Json.arr(Json.obj("id" -> 103, "type" -> 15)), "comment" -> ""),
      (added \ "content").get)
  }
}
