/*
 * Renders raw activity text into wiki markup by passing it through a fixed chain of filters. Each
 * call builds a new BacklogFilterContext with the space id, base path and current project, then
 * normalizes newlines before filtering. The filter list is built once per singleton instance and
 * reused by every call.
 */
package backlog.infrastructure.wiki

import javax.inject.{Inject, Singleton}
import backlog.domain.model.project.Project
import backlog.domain.model.space.SpaceId
import backlog.domain.model.UserContext
import com.nulabinc.backlogmail.sender.RepositoryFacade
import com.nulabinc.backlogmail.wiki._
import jp.co.nulab.loom.filter.Filter
import jp.co.nulab.loom.util.StringUtils

@Singleton
class ActivityRenderer @Inject()(repositoryFacade: RepositoryFacade) {

  private val attachmentImageFilter = new AttachmentImageFilter(repositoryFacade)
  attachmentImageFilter.setExternalImageCssClass("loom-external-image")

  /**
   * Each filter receives the previous filter's output, so PreAttachmentImageFilter runs before the
   * link filters, and AttachmentImageFilter runs before AttachmentImageSmallFilter and the
   * emoticon and emoji filters.
   */
  val lineRendererList: List[Filter] =
    List(
      new PreAttachmentImageFilter,
      new LinkIssueFilter(repositoryFacade),
      new LinkWikiFilter(repositoryFacade),
      new LinkSvnRevisionFilter,
      new LinkGitRevisionFilter,
      attachmentImageFilter,
      new AttachmentImageSmallFilter(repositoryFacade),
      new EmoticonImageFilter,
      new EmojiImageFilter
    )

  /**
   * Takes the space id and base URL from the implicit UserContext.
   */
  def render(raw: String, project: Project)(implicit ctx: UserContext): String =
    render(raw, ctx.space.id, ctx.baseUrl, project)

  def render(raw: String, spaceId: SpaceId, spaceUrl: String, project: Project): String = {
    // This context is created on each call, so settings for one render are not kept in the shared
    // instance.
    val ctx: BacklogFilterContext = new BacklogFilterContext(repositoryFacade)
    ctx.setSpaceId(spaceId.value)
    ctx.setBasePath(spaceUrl)
    ctx.setCurrentProjectId(project.id.value)
    ctx.setCurrentProjectKey(project.projectKey)

    var text: CharSequence = StringUtils.normalizeNewlines(raw)
    text = lineRendererList.foldLeft(text)((text, filter) => filter.render(text, ctx))

    text.toString
  }

}
