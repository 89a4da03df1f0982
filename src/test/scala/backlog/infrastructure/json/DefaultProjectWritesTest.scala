/*
 * Checks the project writer and the writers for project parts: versions, issue types, shared files
 * and recent-project entries. A project with its own settings is compared whole, then the fixture
 * project shows the fallback values used when those settings are absent.
 */
package backlog.infrastructure.json

import backlog.application.api.project.UserRecentProjectJson
import backlog.domain.model.config.TextFormattingRule
import backlog.domain.model.project.{ ProjectSetting, UserRecentProject }
import backlog.domain.model.space.UserId
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._

import DefaultProjectWrites._
import JsonFixture._

class DefaultProjectWritesTest {

  @Test
  def projectAndItsPartsAreWritten(): Unit = {
    implicit val c = ctx()
    // Gives the project its own order, archive flag, formatting rule and a settings row with both
    // flags true.
    val p = project.copy(displayOrder = Some(3), archived = true, textFormattingRule = Some(TextFormattingRule.Backlog),
      projectSetting = Some(ProjectSetting(project.id, true, true, None, at, None, at)))
    // `textFormattingRule` Backlog is written as lowercase `backlog`, and both settings flags
    // appear on the project object.
    assertEquals(Json.obj("id" -> 10, "projectKey" -> "DEMO", "name" -> "Demo project", "chartEnabled" -> true,
      "subtaskingEnabled" -> true, "projectLeaderCanEditProjectLeader" -> true, "useWikiTreeView" -> true,
      "textFormattingRule" -> "backlog", "archived" -> true, "displayOrder" -> 3), write(p))
    // without own rule, settings or order: the configuration's rule (markdown), false and -1
    val plain = write(project)
    assertEquals(("markdown", false, -1), ((plain \ "textFormattingRule").s, (plain \ "useWikiTreeView").as[Boolean],
      (plain \ "displayOrder").i))
    // A version without display order is written with -1, and a missing release due date as null.
    assertEquals(Json.obj("id" -> 6, "projectId" -> 10, "name" -> "1.0", "description" -> "first",
      "startDate" -> "2024-03-01T00:00:00Z", "releaseDueDate" -> JsNull, "archived" -> false, "displayOrder" -> -1),
      write(version))
    assertEquals(Json.obj("id" -> 4, "projectId" -> 10, "name" -> "Bug", "color" -> "#990000", "displayOrder" -> 1),
      write(issueType))
    // A file shared file is written with type `file`.
    val file = write(sharedFile)
    assertEquals(Seq("file", "/docs/", "spec.pdf"), Seq(file \ "type", file \ "dir", file \ "name").map(_.s))
    // The size is written as a number, and a missing updater as null.
    assertEquals((2048, 2, JsNull), ((file \ "size").i, (file \ "createdUser" \ "id").i, (file \ "updatedUser").get))
    val recent = write(UserRecentProjectJson(project, UserRecentProject(UserId(1), project.id, None, at, None,
      at.plusDays(1))))
    // The recent entry's updated time is one day after `at`, in UTC.
    assertEquals(("DEMO", "2024-03-06T09:04:05Z"), ((recent \ "project" \ "projectKey").s, (recent \ "updated").s))
  }
}
