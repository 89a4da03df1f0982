/*
 * Declares reads and writes of issues, each asynchronous under an IOContext. Most reads that yield
 * issues or issue ids take a customFieldEnable flag, while the FindIssueQuery-based list and count
 * take the Space, Licence and user instead. Lookups of one issue go by id, by id or key in a
 * space, or by project for existence checks.
 */
package backlog.domain.model.issue

import backlog.domain.model.licence.Licence
import backlog.domain.model.project.{CategoryId, IssueTypeId, ProjectId, Status, VersionId}
import backlog.domain.model.space.{Space, SpaceId, UserId}
import backlog.support.{IOContext, Order}

import scala.concurrent.Future

trait IssueRepository {
  /**
   * issueIdOrKey is text that is either an issue id or a key as IssueKey.toString writes it, e.g.
   * PROJECT-12; the search is bounded by the space.
   */
  def issueOfIdOrKey(spaceId: SpaceId, issueIdOrKey: String, customFieldEnable: Boolean)(implicit io: IOContext): Future[Issue]
  def issueOfId(issueId: IssueId, customFieldEnable: Boolean)(implicit io: IOContext): Future[Issue]
  def allMyIssue(userId: UserId, customFieldEnable: Boolean)(implicit io: IOContext): Future[List[Issue]]
  def allChildIssues(parentIssueId: IssueId, status: Seq[Status], offset: Option[Int], count: Int, customFieldEnable: Boolean)(implicit io: IOContext): Future[List[Issue]]
  def allIssuesOfId(ids: List[IssueId], customFieldEnable: Boolean)(implicit io: IOContext): Future[List[Issue]]
  /**
   * Paging follows the query's offset and count, whose default is 20.
   */
  def allIssuesOfQuery(query: FindIssueQuery, space: Space, licence: Licence, userId: UserId)(implicit io: IOContext): Future[List[Issue]]
  /**
   * Answers ids only, with the space given as a SpaceId rather than a Space.
   */
  def allIssueIdsOfQuery(spaceId: SpaceId, q: FindIssueQuery, customFieldEnable: Boolean)(implicit io: IOContext): Future[List[IssueId]]
  def allIssueIdsOfKeyword(spaceId: SpaceId, keyword: String, customFieldEnable: Boolean)(implicit io: IOContext): Future[List[IssueId]]
  def allIssuesOfNotClosedByCreated(userId: UserId, customFieldEnable: Boolean)(implicit io: IOContext): Future[List[Issue]]
  def allIssuesOfNotClosedByAssigned(userId: UserId, customFieldEnable: Boolean)(implicit io: IOContext): Future[List[Issue]]
  def allIssuesOfMyWatchingIssue(userId: UserId, customFieldEnable: Boolean)(implicit io: IOContext): Future[List[Issue]]
  /**
   * keyword narrows the issues, while maxId and count bound the page returned.
   */
  def allIssuesOfParentChild(spaceId: SpaceId, projectId: ProjectId, parentChildIssue: ParentChildIssueCondition, keyword: String, maxId: Option[IssueId], count: Int, customFieldEnable: Boolean)(implicit io: IOContext): Future[List[Issue]]
  def allLonelyIssues(spaceId: SpaceId, projectId: ProjectId, keyword: String, maxId: Option[IssueId], count: Int, customFieldEnable: Boolean)(implicit io: IOContext): Future[List[Issue]]
  def countIssuesOfQuery(query: FindIssueQuery, space: Space, licence: Licence, userId: UserId)(implicit io: IOContext): Future[Int]
  def allIssuesOfParentIssueIds(parentIssueIds: Seq[IssueId], order: Order, customFieldEnable: Boolean)(implicit io: IOContext): Future[List[Issue]]
  def recentlyCreatedIssues(projectId: ProjectId, count: Int, customFieldEnable: Boolean)(implicit io: IOContext): Future[List[Issue]]
  /**
   * Returns the key as text; IssueKey.apply or IssueKey.extract parse text of the form PROJECT-12
   * back into an IssueKey.
   */
  def issueKeyOfIssue(issueId: IssueId)(implicit io: IOContext): Future[String]
  def updateFirstVersion(projectId: ProjectId, versionId: VersionId)(implicit io: IOContext): Future[Unit]
  def updateFirstCategory(projectId: ProjectId, categoryId: CategoryId)(implicit io: IOContext): Future[Unit]
  def countChildIssues(issueId: IssueId)(implicit io: IOContext): Future[Int]
  /**
   * Overloaded: this form counts only the children of the parent that are in the given status.
   */
  def countChildIssues(parentIssueId: IssueId, status: Status)(implicit io: IOContext): Future[Int]
  def countNotClosedByCreated(userId: UserId)(implicit io: IOContext): Future[Int]
  def countNotClosedByAssigned(userId: UserId)(implicit io: IOContext): Future[Int]
  def countMyWatchingIssue(userId: UserId)(implicit io: IOContext): Future[Int]
  def isChildIssue(issueId: IssueId)(implicit io: IOContext): Future[Boolean]
  /**
   * Checks the issue within the given project only.
   */
  def exist(projectId: ProjectId, issueId: IssueId)(implicit io: IOContext): Future[Boolean]
  def add(issue: Issue)(implicit io: IOContext): Future[Issue]
  def update(issue: Issue)(implicit io: IOContext): Future[Issue]
  def remove(issue: Issue)(implicit io: IOContext): Future[Unit]
  def removeByProjectId(projectId: ProjectId, limit: Int)(implicit io: IOContext): Future[Int]
  /**
   * Works on the parentIssueId of issues across a whole project.
   */
  def clearAllParentsByProjectId(projectId: ProjectId)(implicit io: IOContext): Future[Unit]
  def idsOfIssueType(projectId: ProjectId, issueTypeId: IssueTypeId)(implicit io: IOContext): Future[List[IssueId]]
}
