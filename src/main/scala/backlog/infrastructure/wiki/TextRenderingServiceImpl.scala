/*
 * Renders wiki-style text to HTML through a wrapped renderer and toggles checklist items in raw
 * text. Each render overload picks the text formatting rule, from the space alone or from the
 * project, and passes its key together with space and project identifiers to the same underlying
 * renderer. The issue, wiki and pull request variants also build attachment image info for their
 * target. Activity and notification text go to separate renderers instead. Checklist toggling
 * switches on the formatting rule: a regex handles Backlog syntax and a Markdown processor handles
 * Markdown.
 */
package backlog.infrastructure.wiki

import javax.inject.Inject

import backlog.domain.model.UserContext
import backlog.domain.model.config.{BacklogConfiguration, TextFormattingRule}
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.Project
import backlog.domain.model.pullrequest.PullRequestId
import backlog.domain.model.space.SpaceId
import backlog.domain.model.wiki.{TextRenderingService, WikiId}
import com.nulabinc.backlogmail.domain.model.issue.{AttachmentImageInfo, AttachmentTarget}
import com.nulabinc.backlogmail.sender.{AssetSupport, RepositoryFacade}
import com.nulabinc.backlogmail.wiki.{TextRenderingService => WikiRenderer}

import scala.util.matching.Regex

class TextRenderingServiceImpl @Inject()(
    configuration: BacklogConfiguration,
    repositoryFacade: RepositoryFacade,
    activityRenderer: ActivityRenderer,
    notificationRenderer: NotificationRenderer
) extends TextRenderingService {

  /**
   * Matches, at the start of any line, 1 to 10 dashes or 1 to 10 plus signs, one space, then "[ ]"
   * or "[x]"; group 1 is the marker and group 2 the box, so "-- [ ] task" yields "--" and "[ ]".
   */
  val checklistPattern: Regex = """(?m)^(-{1,10}|\+{1,10}) (\[[ x]\])""".r

  /**
   * Built once per service instance from the mail CDN settings; an absent context path becomes an
   * empty string.
   */
  private val assetSupport: AssetSupport = new AssetSupport(configuration.mail.cdnUrl,
    configuration.mail.cdnDir,
    configuration.contextPath getOrElse "")
  private val renderer: WikiRenderer      = new WikiRenderer(repositoryFacade, assetSupport)

  /**
   * With no project in scope, the project id and key are passed as null and checklists are off.
   */
  override def render(raw: String)(implicit ctx: UserContext): String = {
    val textFormattingRule = ctx.space.resolveTextFormattingRule(ctx.configuration)
    renderer.render(textFormattingRule.key, raw, ctx.space.id.value, ctx.baseUrl, null, null, false)
  }

  /**
   * Uses the project's rule, which can differ from the space rule used by the one-argument
   * overload.
   */
  override def render(raw: String, project: Project)(implicit ctx: UserContext): String = {
    val textFormattingRule = project.resolveTextFormattingRule(ctx.space, ctx.configuration)
    render(textFormattingRule, raw, ctx.space.id, ctx.baseUrl, project)
  }

  override def render(textFormattingRule: TextFormattingRule,
                      raw: String,
                      spaceId: SpaceId,
                      spaceUrl: String,
                      project: Project): String = {
    renderer.render(textFormattingRule.key,
                    raw,
                    spaceId.value,
                    spaceUrl,
                    project.id.value,
                    project.projectKey,
                    false)
  }

  /**
   * Shared by the issue, wiki and pull request renderers; it differs from the public project
   * overload in passing the checklist flag and the attachment image info.
   */
  private def render(raw: String, project: Project, checklistEnabled: Boolean, imgInfo: AttachmentImageInfo)(
      implicit ctx: UserContext
  ): String = {
    val textFormattingRule = project.resolveTextFormattingRule(ctx.space, ctx.configuration)
    renderer.render(textFormattingRule.key,
                    raw,
                    ctx.space.id.value,
                    ctx.baseUrl,
                    project.id.value,
                    project.projectKey,
                    checklistEnabled,
                    imgInfo)
  }

  override def renderIssueContent(raw: String, project: Project, issueId: IssueId, checklistEnabled: Boolean)(
      implicit ctx: UserContext
  ): String = {
    // Only issue content can enable checklists; the wiki and pull request variants always pass
    // false.
    val imgInfo = new AttachmentImageInfo(AttachmentTarget.ISSUE, issueId.value, null)
    render(raw, project, checklistEnabled, imgInfo)
  }

  override def renderWikiContent(raw: String, project: Project, wikiId: WikiId)(implicit ctx: UserContext): String = {
    val imgInfo = new AttachmentImageInfo(AttachmentTarget.WIKI, wikiId.value, null)
    render(raw, project, checklistEnabled = false, imgInfo)
  }

  override def renderPullRequestContent(raw: String, project: Project, pullRequestId: PullRequestId)(
      implicit ctx: UserContext
  ): String = {
    val imgInfo = new AttachmentImageInfo(AttachmentTarget.PULL_REQUEST, pullRequestId.value, null)
    render(raw, project, checklistEnabled = false, imgInfo)
  }

  override def renderActivityContent(raw: String, project: Project)(implicit ctx: UserContext): String = {
    activityRenderer.render(raw, project)
  }

  override def renderNotificationContent(raw: String, project: Project)(implicit ctx: UserContext): String = {
    notificationRenderer.render(raw, project)
  }

  /**
   * Only the Backlog and Markdown rules have a case; the index counts checklist items from 0 in
   * document order.
   */
  override def replaceChecklist(content: String,
                                index: Int,
                                checked: Boolean,
                                textFormattingRule: TextFormattingRule): String = textFormattingRule match {
    case TextFormattingRule.Backlog  => replaceChecklistForBacklog(content, index, checked)
    case TextFormattingRule.Markdown => replaceChecklistForMarkdown(content, index, checked)
  }

  private def replaceChecklistForBacklog(content: String, index: Int, checked: Boolean): String = {
    // Starts at -1 because it is incremented before the comparison, so the first match is item 0.
    var count = -1

    // Rewrites only the index-th checklist item (0-based), leaving the others untouched
    def replacer(m: Regex.Match) = {
      count += 1
      if (count == index) {
        if (checked) Some(s"${m.group(1)} [x]")
        else Some(s"${m.group(1)} [ ]")
      } else None
    }

    // Matches where the replacer returns None are left as they were. For example, with three items
    // and index 1, only the second box is rewritten. A negative or too-large index returns the
    // content unchanged. Text after the closing bracket is kept, since the pattern stops there.
    checklistPattern.replaceSomeIn(content, replacer)
  }

  private def replaceChecklistForMarkdown(content: String, index: Int, checked: Boolean): String = {
    // A new processor is created on each call, sharing the injected repository facade.
    val markdownProcessorForChecklist = new MarkdownProcessorForChecklist(repositoryFacade)
    markdownProcessorForChecklist.modifyChecklist(content, index, checked)
  }
}
