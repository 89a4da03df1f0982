/*
 * Checks the wiki writers: a full page with tags, attachments, shared files and stars, a page
 * summary, and a history entry. The page is written for a developer and then for a viewer, to show
 * that shared files depend on role. The summary test checks its exact key set.
 */
package backlog.infrastructure.json

import backlog.application.api.wiki._
import backlog.domain.model.space.{ Role, SpaceId, UserId }
import backlog.domain.model.wiki._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._

import DefaultWikiWrites._
import JsonFixture._

class DefaultWikiWritesTest {

  private val tag = Tag(TagId(140), "guide")
  /**
   * Created by user 2 at `at` and updated two days later, with one tag.
   */
  private val wiki = Wiki(WikiId(150), SpaceId(1), project.id, "Home", List(tag), Some("# Hello"), Some(UserId(2)), at,
    None, at.plusDays(2))
  private val file = WikiAttachment(WikiAttachmentId(160), wiki.id, "a.png", 7, None, at, None, at)
  private val page = WikiJson(wiki, List(WikiAttachmentJson(file, None)), List(sharedFile), List(star(user(3))),
    Some(user(2)), None)

  @Test
  def pageIsWrittenWithTagsAttachmentsSharedFilesAndStars(): Unit = {
    // A developer viewer, so the page includes its shared files.
    implicit val c = ctx(user(7, Role.Developer))
    val js = write(page)
    assertEquals((150, 10, "Home", "# Hello"), ((js \ "id").i, (js \ "projectId").i, (js \ "name").s, (js \ "content").s))
    assertEquals(Json.arr(Json.obj("id" -> 140, "name" -> "guide")), (js \ "tags").get)
    assertEquals(Json.obj("id" -> 160, "name" -> "a.png", "size" -> 7, "createdUser" -> JsNull, "created" -> atText),
      (js \ "attachments" \ 0).get)
    assertEquals((60, 50, 2, JsNull), ((js \ "sharedFiles" \ 0 \ "id").i, (js \ "stars" \ 0 \ "id").i,
      (js \ "createdUser" \ "id").i, (js \ "updatedUser").get))
    // Updated is `at` plus two days in UTC, 2024-03-07T09:04:05Z.
    assertEquals((atText, "2024-03-07T09:04:05Z"), ((js \ "created").s, (js \ "updated").s))
    // A viewer-role reader gets an empty shared-file array.
    assertEquals(Json.arr(), (write(page)(WikiPayloadWrites, ctx(user(7, Role.Viewer))) \ "sharedFiles").get)
  }

  @Test
  def summaryAndHistoryAreWritten(): Unit = {
    implicit val c = ctx()
    val summary = write(WikiSummaryJson(wiki, List(tag), None, Some(user(2))))
    // The summary has exactly these eight keys: no content, attachments, shared files or stars.
    assertEquals(Set("id", "projectId", "name", "tags", "createdUser", "created", "updatedUser", "updated"),
      summary.as[JsObject].keys)
    assertEquals(("guide", "User 2"), ((summary \ "tags" \ 0 \ "name").s, (summary \ "updatedUser" \ "name").s))
    val history = WikiHistory(WikiHistoryId(170), wiki.id, 3, "Home", Some("old"), None, at, None, at)
    // A history entry is written with `pageId`, not `id`, plus its version number and content.
    assertEquals(Json.obj("pageId" -> 150, "version" -> 3, "name" -> "Home", "content" -> "old", "createdUser" -> JsNull,
      "created" -> atText), write(WikiHistoryJson(history, None)))
  }
}
