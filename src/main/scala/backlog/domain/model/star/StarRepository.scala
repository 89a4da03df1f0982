/*
 * Finds, counts, adds and removes stars, and rewrites project keys in them. Stars are tied to a
 * page by url, so the per-object lookups take the base url and the issue, comment, wiki page or
 * pull request whose page is starred. Every method takes an implicit IOContext and answers with a
 * Future.
 */
package backlog.domain.model.star

import java.time.LocalDate

import backlog.domain.model.git.GitRepository
import backlog.domain.model.issue.{Comment, Issue}
import backlog.domain.model.project.{Project, ProjectId}
import backlog.domain.model.pullrequest.{PullRequest, PullRequestComment}
import backlog.domain.model.space.UserId
import backlog.domain.model.wiki.Wiki
import backlog.support.{IOContext, Pagination}

import scala.concurrent.Future

trait StarRepository {
  /**
   * Looks up by both the star and the user who gave it.
   */
  def starOfIdAndPresenterId(starId: StarId, presenterId: UserId)(implicit io: IOContext): Future[Star]
  def allStarOfUrl(url: String)(implicit io: IOContext): Future[List[Star]]
  /**
   * Takes the urls together with a list of project ids.
   */
  def allStarOfUrls(urls: List[String], projectIds: List[ProjectId])(implicit io: IOContext): Future[List[Star]]
  def allStarOfIssue(baseUrl: String, project: Project, issue: Issue)(implicit io: IOContext): Future[List[Star]]
  def allStarOfComment(baseUrl: String, project: Project, issue: Issue, comment: Comment)(implicit io: IOContext): Future[List[Star]]
  def allStarOfWiki(baseUrl: String, wiki: Wiki)(implicit io: IOContext): Future[List[Star]]
  def allStarOfPullRequest(baseUrl: String, project: Project, repository: GitRepository, pullRequest: PullRequest)(implicit io: IOContext): Future[List[Star]]
  def allStarOfPullRequestComment(baseUrl: String, project: Project, repository: GitRepository, pullRequest: PullRequest, comment: PullRequestComment)(implicit io: IOContext): Future[List[Star]]
  def add(star: Star)(implicit io: IOContext): Future[Star]
  /**
   * Gives the stars the user received within the given projects, one page at a time by pagination.
   */
  def allStarsOfAward(projectIds: Seq[ProjectId], userId: UserId, pagination: Pagination)(implicit io: IOContext): Future[List[Star]]
  /**
   * Counts the stars given to userId; since and until are optional dates.
   */
  def countByAwardId(userId: UserId, since: Option[LocalDate], until: Option[LocalDate])(implicit io: IOContext): Future[Int]
  def remove(starId: StarId)(implicit io: IOContext): Future[Unit]
  def removeByIssue(baseUrl: String, project: Project, issue: Issue)(implicit io: IOContext): Future[Unit]
  /**
   * Takes the project id with both its old and its new key, for use when a project key changes.
   */
  def updateProjectKey(projectId: ProjectId, oldProjectKey: String, newProjectKey: String)(implicit io: IOContext): Future[Unit]
}
