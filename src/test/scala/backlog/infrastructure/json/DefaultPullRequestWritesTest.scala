/*
 * Checks the pull request and pull request comment writers using one fixture pull request: merged,
 * linked to the fixture issue, created by user 2. The pull request test checks ids, branches,
 * commits, the status object, dates, attachments and stars. The comment test checks blob ids,
 * position and how change-log values are written.
 */
package backlog.infrastructure.json

import backlog.application.api.pullrequest.{ PullRequestCommentJson, PullRequestJson }
import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.pullrequest._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._

import DefaultPullRequestWrites._
import JsonFixture._

class DefaultPullRequestWritesTest {

  implicit val c = ctx()

  /**
   * Pull request number 4 with status Merged, no close time, a merge time one minute after `at`,
   * and no updater.
   */
  private val pr = PullRequest(PullRequestId(110), project.id, GitRepositoryId(9), 4, "Fix crash", "Closes DEMO-3",
    "main", "fix", PullRequestStatus.Merged, None, Some(issue.id), Some("m1"), Some("b1"), Some("c1"), None,
    Some(at.plusMinutes(1)), Some(user(2)), at, None, at)

  @Test
  def pullRequestIsWrittenWithItsIssueAttachmentsAndStars(): Unit = {
    val file = PullRequestAttachment(PullRequestAttachmentId(120), pr.id, "diff.png", 99, Some("p/1"), None, at, None, at)
    val js = write(PullRequestJson(pr, Some(issueJson), List(file), List(star(user(3)))))
    assertEquals((110, 10, 9, 4), ((js \ "id").i, (js \ "projectId").i, (js \ "repositoryId").i, (js \ "number").i))
    assertEquals(Seq("Fix crash", "Closes DEMO-3", "main", "fix", "b1", "c1", "DEMO-3"), Seq(js \ "summary",
      js \ "description", js \ "base", js \ "branch", js \ "baseCommit", js \ "branchCommit", js \ "issue" \ "issueKey").map(_.s))
    // Status Merged is written with id 3 and the name from the messages entry
    // `pullRequest.status.3`.
    assertEquals(Json.obj("id" -> 3, "name" -> "Merged"), (js \ "status").get)
    // Merge time `at` plus one minute gives 09:05:05Z. Absent assignee and close time are null.
    assertEquals((JsNull, JsNull, "2024-03-05T09:05:05Z"), ((js \ "assignee").get, (js \ "closeAt").get, (js \ "mergeAt").s))
    assertEquals((2, JsNull, atText), ((js \ "createdUser" \ "id").i, (js \ "updatedUser").get, (js \ "updated").s))
    assertEquals(Json.obj("id" -> 120, "name" -> "diff.png", "size" -> 99, "createdUser" -> JsNull, "created" -> atText),
      (js \ "attachments" \ 0).get)
    // The presenter is written with the user writer passed explicitly, since this file does not
    // import it as an implicit.
    assertEquals(Json.obj("id" -> 50, "comment" -> "nice", "url" -> "https://demo.localhost/view/DEMO-3",
      "title" -> "DEMO-3 Crash", "presenter" -> write(user(3))(DefaultSpaceWrites.UserWrites, c), "created" -> atText),
      (js \ "stars" \ 0).get)
  }

  @Test
  def commentWritesStatusChangesByName(): Unit = {
    // Two changes: status from 1 to 3, and base from an empty string to `dev`.
    val comment = PullRequestComment(PullRequestCommentId(130), pr.id, Some("o1"), Some("n1"), Some("src/A.scala"), Some(12),
      "Looks good", List(PullRequestChangelog("status", Some("1"), Some("3")), PullRequestChangelog("base", Some(""),
        Some("dev"))), Some(user(2)), at, None, at)
    val js = write(PullRequestCommentJson(comment, Nil, Nil))
    assertEquals((130, "o1", "n1", "src/A.scala", 12, "Looks good"), ((js \ "id").i, (js \ "oldBlobId").s,
      (js \ "newBlobId").s, (js \ "filePath").s, (js \ "position").i, (js \ "content").s))
    // Status values 1 and 3 are turned into the names `Open` and `Merged` through messages. The
    // `base` values, empty string included, are kept as given.
    assertEquals(Json.arr(Json.obj("field" -> "status", "newValue" -> "Merged", "originalValue" -> "Open"),
      Json.obj("field" -> "base", "newValue" -> "dev", "originalValue" -> "")), (js \ "changeLog").get)
    // Empty star and notification lists are written as empty arrays.
    assertEquals((Json.arr(), Json.arr()), ((js \ "stars").get, (js \ "notifications").get))
  }
}
