package backlog.domain.model

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.git.GitRepository
import backlog.domain.model.issue.{ Comment, Issue }
import backlog.domain.model.project.Project
import backlog.domain.model.pullrequest.{ PullRequest, PullRequestComment }
import backlog.domain.model.space.Space
import backlog.domain.model.wiki.Wiki

/**
 * The URLs of a space and of its pages. A space is served at https://<spaceKey>.<domain>, under
 * the context path when one is set; page URLs follow the space's base URL:
 *   issue                 <base>/issues/<projectKey>-<keyId>
 *   issue comment         <issue>#comment-<commentId>
 *   wiki page             <base>/wiki/<wikiId>
 *   pull request          <base>/git/<projectKey>/<repositoryName>/pullRequests/<number>
 *   pull request comment  <pull request>#comment-<commentId>
 */
object BacklogUrl {

  def spaceHost(space: Space, configuration: BacklogConfiguration): String =
    s"${space.spaceKey}.${configuration.domain}"

  /**
   * The same host, for callers that apply the configuration afterwards: `spaceHost(space)(configuration)`.
   */
  def spaceHost(space: Space): BacklogConfiguration => String = configuration => spaceHost(space, configuration)

  def spaceUrl(space: Space, configuration: BacklogConfiguration): String =
    s"https://${spaceHost(space, configuration)}" + configuration.contextPath.map("/" + _).getOrElse("")

  def issueUrl(baseUrl: String, project: Project, issue: Issue): String =
    s"$baseUrl/issues/${project.projectKey}-${issue.keyId}"

  def commentUrl(baseUrl: String, project: Project, issue: Issue, comment: Comment): String =
    s"${issueUrl(baseUrl, project, issue)}#comment-${comment.id.value}"

  def wikiUrl(baseUrl: String, wiki: Wiki): String =
    s"$baseUrl/wiki/${wiki.id.value}"

  def pullRequestUrl(baseUrl: String, project: Project, repository: GitRepository, pullRequest: PullRequest): String =
    s"$baseUrl/git/${project.projectKey}/${repository.name}/pullRequests/${pullRequest.number}"

  def pullRequestCommentUrl(baseUrl: String,
                            project: Project,
                            repository: GitRepository,
                            pullRequest: PullRequest,
                            comment: PullRequestComment): String =
    s"${pullRequestUrl(baseUrl, project, repository, pullRequest)}#comment-${comment.id.value}"

}
