/*
 * Turns user text into HTML. The overloads with an implicit UserContext take fewer arguments; the
 * one without it names the formatting rule, space id and space url outright. Separate methods
 * cover issue, wiki page, pull request, activity and notification content, and replaceChecklist
 * edits raw text instead of rendering it.
 */
package backlog.domain.model.wiki

import backlog.domain.model.UserContext
import backlog.domain.model.config.TextFormattingRule
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.Project
import backlog.domain.model.pullrequest.PullRequestId
import backlog.domain.model.space.SpaceId

/** Renders user text (wiki notation or Markdown, per the formatting rule) to HTML. */
trait TextRenderingService {

  def render(raw: String)(implicit ctx: UserContext): String

  def render(raw: String, project: Project)(implicit ctx: UserContext): String

  /**
   * Needs no UserContext, as every setting is passed in.
   */
  def render(textFormattingRule: TextFormattingRule, raw: String, spaceId: SpaceId, spaceUrl: String, project: Project): String

  def renderIssueContent(raw: String, project: Project, issueId: IssueId, checklistEnabled: Boolean)(
      implicit ctx: UserContext): String

  def renderWikiContent(raw: String, project: Project, wikiId: WikiId)(implicit ctx: UserContext): String

  def renderPullRequestContent(raw: String, project: Project, pullRequestId: PullRequestId)(implicit ctx: UserContext): String

  def renderActivityContent(raw: String, project: Project)(implicit ctx: UserContext): String

  def renderNotificationContent(raw: String, project: Project)(implicit ctx: UserContext): String

  /** Sets the `index`-th checklist item (from 0) of the content to checked or unchecked. */
  def replaceChecklist(content: String, index: Int, checked: Boolean, textFormattingRule: TextFormattingRule): String
}
