/*
 * Checks how TextRenderingServiceImpl turns stored text into HTML under the Markdown and
 * wiki-notation rules, and how it ticks or clears the nth checklist box in raw text. The
 * space-level render takes its rule from the UserContext's Space, and the project-level renders
 * take it from the Project passed in. MailTestRows writes the rows for a fresh space: a project
 * with a unique key, a Home page, and an image attached to an issue and to the page. Each expected
 * fragment is built from the same url, key and attachment ids, and only has to appear somewhere in
 * the output.
 */
package backlog.infrastructure.wiki

import java.time.ZonedDateTime

import backlog.TestServers
import backlog.domain.model.{ Messages, UserContext }
import backlog.domain.model.config.TextFormattingRule
import backlog.domain.model.config.TextFormattingRule.{ Backlog, Markdown }
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.{ Project, ProjectId }
import backlog.domain.model.space._
import backlog.domain.model.wiki.WikiId
import backlog.port.adapter.mail.MailTestRows
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TextRenderingServiceImplTest {

  private val service = TestServers.instance[TextRenderingServiceImpl]
  private val now = ZonedDateTime.now()
  private val spaceId = TestServers.unique()
  /**
   * The key is unique per run, so "<key>-1" becomes this project's issue link, while NONE-1 is
   * expected to stay plain text.
   */
  private val key = s"TR${TestServers.unique()}"
  private val projectId = MailTestRows.project(spaceId, key)
  private val pageId = MailTestRows.page(spaceId, projectId, "Home")
  private val issueId = TestServers.unique()
  private val issueImage = MailTestRows.issueAttachment(issueId, "shot.png")
  private val pageImage = MailTestRows.pageAttachment(pageId, "page.png")
  private val url = "https://demo.example.test"

  /**
   * The rule goes into the Space. With None, the space-level render still reads text as Markdown,
   * which is why markdownForASpace gets <strong>.
   */
  private def context(rule: Option[TextFormattingRule]) = UserContext(
    Space(SpaceId(spaceId), "demo", "Demo", None, img = false, None, Language.English, "UTC", None, None, rule,
      useNulabAccount = false, None, None, now, None, now),
    User(UserId(1), SpaceId(spaceId), "alice", "alice@example.test", None, "Alice", Role.Admin, None, None, None, None,
      0, None, None, now, None, now),
    TestServers.configuration, url, Messages(Map.empty), hasProjectLeaderRole = false)

  private def project(rule: TextFormattingRule) = Project(ProjectId(projectId), SpaceId(spaceId), key, 0, "Demo", None,
    archived = false, useGantt = false, useBurndown = false, useResolvedForChart = false, useParentChildIssue = false,
    None, None, Some(rule), None, now, None, now)

  private val issueLink = s"""<a href="$url/issues/$key-1">$key-1</a>"""
  private val homeLink = s"""<a href="$url/wiki/$key/Home">Home</a>"""
  /**
   * Nowhere has no page row, so its link gets the loom-missing-link class and the Home link does
   * not.
   */
  private val missingLink = s"""<a href="$url/wiki/$key/Nowhere" class="loom-missing-link">Nowhere</a>"""
  /**
   * The fragment stops after alt= because the alt text differs by rule: Markdown uses the bracket
   * text ("shot"), wiki notation uses the file name ("shot.png").
   */
  private val shot = s"""<img src="$url/downloadAttachment/$issueImage/shot.png" alt="""

  private def assertContains(part: String, html: String): Unit = assertTrue(html.contains(part), s"$part\nnot in\n$html")

  @Test
  def markdownForASpace(): Unit = {
    // With no project, [[Home]] stays literal under Markdown, while the key reference inside the
    // bold text is still linked.
    val html = service.render(s"**$key-1** and NONE-1 and [[Home]]")(context(None))
    assertContains(s"<p><strong>$issueLink</strong> and NONE-1 and [[Home]]</p>", html)
  }

  @Test
  def wikiNotationForASpace(): Unit = {
    // Wiki notation escapes raw HTML tags, turns the newline into <br />, and turns :) into an
    // emoticon image.
    val html = service.render(s"<b>$key-1</b>\n:)")(context(Some(Backlog)))
    assertContains(s"&lt;b&gt;$issueLink&lt;/b&gt;<br />\n<img src=", html)
    assertContains("/images/emoticon/smile.png", html)
  }

  @Test
  def markdownForAProject(): Unit = {
    // gone.png is not attached to the issue, so its image keeps its plain src, while shot.png
    // points at downloadAttachment with the issue attachment id. With checklistEnabled, the [ ]
    // and [x] items become disabled checkboxes.
    val raw = s"$key-1 NONE-1 [[Home]] [[Nowhere]] ![shot](shot.png) ![gone](gone.png)\n\n- [ ] todo\n- [x] done\n- plain"
    val html = service.renderIssueContent(raw, project(Markdown), IssueId(issueId), checklistEnabled = true)(context(None))
    Seq(issueLink, " NONE-1 ", homeLink, missingLink, shot + "\"shot\" />", """<img src="gone.png" alt="gone" />""",
      """<input type="checkbox" disabled="disabled" /> todo""",
      """<input type="checkbox" disabled="disabled" checked="checked" /> done""", "<li>plain</li>")
      .foreach(assertContains(_, html))
  }

  @Test
  def wikiNotationForAProject(): Unit = {
    val raw = s"$key-1 NONE-1 [[Home]] [[Nowhere]] #image(shot.png) #image(gone.png)\n- [x] done"
    val html = service.renderIssueContent(raw, project(Backlog), IssueId(issueId), checklistEnabled = true)(context(None))
    // An #image whose file is not attached stays as literal text.
    Seq(issueLink, " NONE-1 ", homeLink, missingLink, shot + "\"shot.png\" />", "#image(gone.png)",
      """<input type="checkbox" disabled="disabled" checked="checked" /> done""").foreach(assertContains(_, html))
    // The page render resolves #image against the page's own attachments and leaves the checklist
    // line as typed.
    val page = service.renderWikiContent("#image(page.png)\n- [x] done", project(Backlog), WikiId(pageId))(context(None))
    assertContains(s"""<img src="$url/downloadWikiAttachment/$pageImage/page.png" alt="page.png" />""", page)
    assertContains("- [x] done", page)
  }

  @Test
  def replacesTheNthChecklistItemOfTheWikiNotation(): Unit = {
    val content = "- [ ] a\n-- [x] b\nno [ ] c\n++ [ ] d"
    // Only lines that open with list marks count: index 0 is a, 1 is b and 2 is d, while "no [ ]
    // c" is skipped. Indexes 3 and -1 fall outside and leave the text unchanged.
    assertEquals("- [x] a\n-- [x] b\nno [ ] c\n++ [ ] d", service.replaceChecklist(content, 0, checked = true, Backlog))
    assertEquals("- [ ] a\n-- [ ] b\nno [ ] c\n++ [ ] d", service.replaceChecklist(content, 1, checked = false, Backlog))
    assertEquals("- [ ] a\n-- [x] b\nno [ ] c\n++ [x] d", service.replaceChecklist(content, 2, checked = true, Backlog))
    assertEquals(content, service.replaceChecklist(content, 3, checked = true, Backlog))
    assertEquals(content, service.replaceChecklist(content, -1, checked = true, Backlog))
  }

  @Test
  def replacesTheNthChecklistItemOfMarkdown(): Unit = {
    val content = "# Tasks\n\n- [ ] a\n- plain [ ]\n- [x] b\n\n1. [ ] c"
    // Only list items that begin with a box count, ordered ones included: a is 0, b is 1 and c is
    // 2, while "- plain [ ]" is skipped.
    assertEquals("# Tasks\n\n- [x] a\n- plain [ ]\n- [x] b\n\n1. [ ] c", service.replaceChecklist(content, 0, checked = true, Markdown))
    assertEquals("# Tasks\n\n- [ ] a\n- plain [ ]\n- [ ] b\n\n1. [ ] c", service.replaceChecklist(content, 1, checked = false, Markdown))
    assertEquals("# Tasks\n\n- [ ] a\n- plain [ ]\n- [x] b\n\n1. [x] c", service.replaceChecklist(content, 2, checked = true, Markdown))
    assertEquals(content, service.replaceChecklist(content, 3, checked = true, Markdown))
    // items are numbered in page order, each before the items nested in it
    val nested = "- [ ] top\n    - [ ] nested\n- plain\n    - [ ] under plain\n- [ ] last"
    Seq("top", "nested", "under plain", "last").zipWithIndex.foreach { case (item, n) =>
      assertEquals(nested.replace(s"[ ] $item", s"[x] $item"), service.replaceChecklist(nested, n, checked = true, Markdown))
    }
  }

  @Test
  def activityLinksAndNotificationOnlyDecorates(): Unit = {
    val raw = s"$key-1 [[Home]] r12 :)"
    // Activity text links issue keys, wiki pages and r12 as a revision of the project, and adds
    // emoticons.
    val activity = service.renderActivityContent(raw, project(Markdown))(context(None))
    Seq(issueLink, homeLink, s"""<a href="$url/subversion/$key/rev/12">r12</a>""", "/images/emoticon/smile.png")
      .foreach(assertContains(_, activity))
    val notification = service.renderNotificationContent(raw, project(Markdown))(context(None))
    // The notification leaves keys, page links and revisions as text and only swaps :) for an
    // image.
    assertTrue(notification.startsWith(s"$key-1 [[Home]] r12 <img "), notification)
    assertContains("/images/emoticon/smile.png", notification)
  }
}
