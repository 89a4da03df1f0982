/*
 * Checks how BacklogUrl builds addresses from a space, the configuration, and a project, issue and
 * comment. The space host is the space key as a subdomain of the configured domain. The space URL
 * is https on that host, with the context path added when one is set. Issue and comment URLs
 * extend that base. The fixtures use fixed ids and keys so the expected strings can be written out
 * literally.
 */
package backlog.domain.model

import java.time.ZonedDateTime

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.issue.{ Comment, CommentId, Issue, IssueId, IssueKey }
import backlog.domain.model.project.{ IssueType, IssueTypeId, Priority, Project, ProjectId, Status }
import backlog.domain.model.space.{ Language, Space, SpaceId }
import org.junit.jupiter.api.Assertions.{ assertEquals, assertTrue }
import org.junit.jupiter.api.Test

class BacklogUrlTest {

  private val now = ZonedDateTime.now()
  /**
   * Overriding the domain and clearing contextPath makes the expected URLs independent of the
   * loaded settings; only the third assertion below sets a context path.
   */
  private val configuration = BacklogConfiguration.load().copy(domain = "example.test", contextPath = None)
  private val space = Space(SpaceId(1), "acme", "Acme", None, img = false, None, Language.English, "UTC", None, None,
    None, useNulabAccount = false, None, None, now, None, now)
  private val project = Project(ProjectId(2), SpaceId(1), "PRJ", 0, "Project", None, archived = false, useGantt = false,
    useBurndown = false, useResolvedForChart = false, useParentChildIssue = false, None, None, None, None, now, None, now)
  private val issue = Issue(IssueId(3), ProjectId(2), IssueKey("PRJ", 12),
    IssueType(IssueTypeId(4), ProjectId(2), "Bug", None, "#990000", None, now, None, now), Nil, "summary", "", Status.Open,
    None, Priority.Normal, Nil, Nil, None, None, None, None, None, None, Nil, None, now, None, now)
  private val comment = Comment(CommentId(34), IssueId(3), ProjectId(2), Some("text"), Nil, None, now, None, now)

  @Test
  def spaceUrlIsTheSpaceKeySubdomainUnderTheContextPath(): Unit = {
    assertEquals("acme.example.test", BacklogUrl.spaceHost(space, configuration))
    assertEquals("https://acme.example.test", BacklogUrl.spaceUrl(space, configuration))
    assertEquals("https://acme.example.test/app", BacklogUrl.spaceUrl(space, configuration.copy(contextPath = Some("app"))))
  }

  @Test
  def commentUrlExtendsTheIssueUrlWithACommentFragment(): Unit = {
    // Stars of an issue are removed by its URL plus every "#comment-%" URL, and renamed projects
    // rewrite the project key inside stored URLs.
    val base = BacklogUrl.spaceUrl(space, configuration)
    val issueUrl = BacklogUrl.issueUrl(base, project, issue)
    // The issue part is the project key "PRJ" and issue number 12 joined by a dash, under
    // "/issues/".
    assertEquals("https://acme.example.test/issues/PRJ-12", issueUrl)
    assertEquals(issueUrl + "#comment-34", BacklogUrl.commentUrl(base, project, issue, comment))
    assertTrue(issueUrl.contains(project.projectKey))
  }

}
