/*
 * Stores and reads stars through StarDao, running each blocking DAO call inside a Future on the
 * contexts.dbOperations execution context and turning rows into Star values with
 * StarRecord.toStar. The issue, comment, wiki, pull request and pull request comment lookups each
 * build a URL with BacklogUrl and hand it to allStarOfUrl, so those stars are found by URL string
 * rather than by entity id. The only state is the injected contexts.
 */
package backlog.port.adapter.persistence

import java.time.{LocalDate, ZoneId}

import backlog.domain.model._
import backlog.domain.model.git.GitRepository
import backlog.domain.model.issue.{Comment, Issue}
import backlog.domain.model.project.{Project, ProjectId}
import backlog.domain.model.pullrequest.{PullRequest, PullRequestComment}
import backlog.domain.model.space.UserId
import backlog.domain.model.star.{Star, StarId, StarRepository}
import backlog.domain.model.wiki.Wiki
import backlog.port.adapter.persistence.mysql.StarDao
import backlog.port.adapter.persistence.record.StarRecord
import backlog.support.{Contexts, IOContext, Pagination}
import javax.inject.Inject

import scala.concurrent.Future

class StarRepositoryOnDB @Inject()(contexts: Contexts) extends StarRepository {

  /**
   * A missing row fails the returned Future with NoSuchElementException instead of yielding an
   * Option. Because the query matches both star id and presenter id, a star given by someone else
   * is reported as missing too.
   */
  def starOfIdAndPresenterId(starId: StarId,
                             presenterId: UserId)(implicit io: IOContext): Future[Star] = Future {
    StarDao
      .findByIdAndPresenterId(starId.value, presenterId.value)
      .map(StarRecord.toStar)
      .getOrElse(
        throw new NoSuchElementException(
          s"No such star. (starId:$starId, presenterId:$presenterId)"))
  }(contexts.dbOperations)

  def allStarOfUrl(url: String)(implicit io: IOContext): Future[List[Star]] = Future {
    StarDao.findByUrl(url).map(StarRecord.toStar)
  }(contexts.dbOperations)

  /**
   * Project ids are unwrapped to raw values before the DAO call. How the URL list and the project
   * list combine in the query is decided by StarDao.findByUrls.
   */
  def allStarOfUrls(urls: List[String], projectIds: List[ProjectId])(
      implicit io: IOContext): Future[List[Star]] = Future {
    StarDao.findByUrls(urls, projectIds.map(_.value)).map(StarRecord.toStar)
  }(contexts.dbOperations)

  def allStarOfIssue(baseUrl: String, project: Project, issue: Issue)(
      implicit io: IOContext): Future[List[Star]] =
    // Matching is purely on the generated string, so it only finds stars whose stored url equals
    // what BacklogUrl.issueUrl builds for these arguments.
    allStarOfUrl(
      BacklogUrl.issueUrl(baseUrl, project, issue)
    )

  def allStarOfComment(baseUrl: String, project: Project, issue: Issue, comment: Comment)(
      implicit io: IOContext): Future[List[Star]] =
    allStarOfUrl(
      BacklogUrl.commentUrl(baseUrl, project, issue, comment)
    )

  def allStarOfWiki(baseUrl: String, wiki: Wiki)(implicit io: IOContext): Future[List[Star]] =
    allStarOfUrl(
      BacklogUrl.wikiUrl(baseUrl, wiki)
    )

  def allStarOfPullRequest(baseUrl: String,
                           project: Project,
                           repository: GitRepository,
                           pullRequest: PullRequest)(implicit io: IOContext): Future[List[Star]] =
    allStarOfUrl(
      BacklogUrl.pullRequestUrl(baseUrl, project, repository, pullRequest)
    )

  def allStarOfPullRequestComment(baseUrl: String,
                                  project: Project,
                                  repository: GitRepository,
                                  pullRequest: PullRequest,
                                  comment: PullRequestComment)(
      implicit io: IOContext): Future[List[Star]] =
    allStarOfUrl(
      BacklogUrl.pullRequestCommentUrl(baseUrl, project, repository, pullRequest, comment)
    )

  /**
   * Each optional id is unwrapped with map(_.value), so None passes through unchanged. The
   * returned Star is built from the record the DAO creates, not from the input star.
   */
  def add(star: Star)(implicit io: IOContext): Future[Star] = Future {
    StarRecord.toStar(
      StarDao.create(
        star.awardId.map(_.value),
        star.presenterId.map(_.value),
        star.projectId.map(_.value),
        star.url,
        star.title,
        star.comment,
        star.createdUserId.map(_.value),
        star.created,
        star.updatedUserId.map(_.value),
        star.updated
      ))
  }(contexts.dbOperations)

  def allStarsOfAward(projectIds: Seq[ProjectId], userId: UserId, pagination: Pagination)(
      implicit io: IOContext): Future[List[Star]] = Future {
    StarDao
      .findByAwardId(projectIds.map(_.value), userId.value, pagination)
      .map(StarRecord.toStar)
  }(contexts.dbOperations)

  /**
   * Each bound becomes midnight in the JVM's default time zone. For example, a since of some date
   * d becomes d at 00:00 local time, so the counted range shifts with the server's zone setting.
   */
  def countByAwardId(userId: UserId, since: Option[LocalDate], until: Option[LocalDate])(
      implicit io: IOContext): Future[Int] =
    Future {
      StarDao.countByAwardId(
        userId.value,
        since.map(_.atTime(0, 0).atZone(ZoneId.systemDefault)),
        until.map(_.atTime(0, 0).atZone(ZoneId.systemDefault))
      )
    }(contexts.dbOperations)

  def remove(starId: StarId)(implicit io: IOContext): Future[Unit] = Future {
    StarDao.destroy(starId.value)
  }(contexts.dbOperations)

  def removeByIssue(baseUrl: String, project: Project, issue: Issue)(
      implicit io: IOContext): Future[Unit] = Future {
    val issueUrl = BacklogUrl.issueUrl(baseUrl, project, issue)
    // Besides the issue URL and project id, the DAO receives the fixed pattern "#comment-%", which
    // covers the issue's comment URLs in the same call.
    StarDao.destroyByIssueAndComment(issueUrl, "#comment-%", project.id.value)
  }(contexts.dbOperations)

  def updateProjectKey(projectId: ProjectId, oldProjectKey: String, newProjectKey: String)(
      implicit io: IOContext): Future[Unit] = Future {
    // Both keys are passed through as raw strings, scoped to the given project id.
    StarDao.updateProjectKey(projectId.value, oldProjectKey, newProjectKey)
  }(contexts.dbOperations)

}
