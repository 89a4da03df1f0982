/*
 * Implements the pull request repository over a DAO, running each DAO call inside a Future and
 * then turning records into domain pull requests by looking up their assignee, creator and updater
 * through the user repository. Lookups by id or by number fail with NoSuchElementException when no
 * row matches. List reads assemble every record with Future.sequence, so results keep the DAO's
 * order. Writes go straight to the DAO: add returns the input carrying the generated id, and
 * update returns the input unchanged.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.{ProjectId, ProjectRepository}
import backlog.domain.model.pullrequest._
import backlog.domain.model.space.{UserId, UserRepository}
import backlog.port.adapter.persistence.mysql.PullRequestDao
import backlog.port.adapter.persistence.record.PullRequestRecord
import backlog.support.{Contexts, FlagQuery, IOContext}

import scala.concurrent.Future

class PullRequestRepositoryOnDB @Inject()(contexts: Contexts, userRepository: UserRepository, projectRepository: ProjectRepository) extends PullRequestRepository {
  import contexts.dbOperations

  override def pullRequestOfId(pullRequestId: PullRequestId)(implicit io: IOContext): Future[PullRequest] =
    // Because the throw happens inside Future.apply, a missing row becomes a failed Future rather
    // than an exception at the call site, and flatMap then skips assembly.
    Future(PullRequestDao.find(pullRequestId.value).getOrElse(throw new NoSuchElementException(s"No such PullRequest. (pullRequestId:$pullRequestId)")))
      .flatMap(assemblePullRequest)

  override def pullRequestOfNumber(repositoryId: GitRepositoryId, number: Int)(implicit io: IOContext): Future[PullRequest] =
    Future(PullRequestDao.findByNumber(repositoryId.value, number).getOrElse(throw new NoSuchElementException(s"No such PullRequest. (repositoryId:$repositoryId, number:$number)")))
      .flatMap(assemblePullRequest)

  override def allMyRequest(userId: UserId, projectIds: Seq[ProjectId])(implicit io: IOContext): Future[List[PullRequest]] =
    // Only rows the DAO treats as open and created by or assigned to the user, within the given
    // projects, are returned.
    Future(PullRequestDao.findOpenByCreatedOrAssigned(userId.value, projectIds.map(_.value)))
      .flatMap(assemblePullRequests)

  override def allPullRequestOfId(ids: List[PullRequestId])(implicit io: IOContext): Future[List[PullRequest]] =
    Future(PullRequestDao.findByIds(ids.map(_.value)))
      .flatMap(assemblePullRequests)

  override def allPullRequestOfIssue(projectId: ProjectId, issueId: IssueId)(implicit io: IOContext): Future[List[PullRequest]] =
    Future(PullRequestDao.getPullRequestByProjectIdAndIssueId(projectId.value, issueId.value))
      .flatMap(assemblePullRequests)

  override def allPullRequestOfQuery(
    repositoryId:  GitRepositoryId,
    statusId:      List[PullRequestStatus],
    assigneeId:    List[UserId],
    issueId:       List[IssueId],
    createdUserId: List[UserId],
    offset:        Option[Int],
    count:         Int
  )(implicit io: IOContext): Future[List[PullRequest]] =
    // Each filter list is reduced to raw values before the DAO call, with statuses passed by their
    // numeric id.
    Future(PullRequestDao.findByQuery(
      repositoryId.value,
      statusId.map(_.id),
      assigneeId.map(_.value),
      issueId.map(_.value),
      createdUserId.map(_.value),
      offset,
      count
    )).flatMap(assemblePullRequests)

  override def countPullRequestOfQuery(
    repositoryId:  GitRepositoryId,
    statusId:      List[PullRequestStatus],
    assigneeId:    List[UserId],
    issueId:       List[IssueId],
    createdUserId: List[UserId],
    offset:        Option[Int],
    count:         Int
  )(implicit io: IOContext): Future[Int] =
    // Uses the same filter mapping as allPullRequestOfQuery, so a list and its total are computed
    // from identical criteria.
    Future(PullRequestDao.countByQuery(
      repositoryId.value,
      statusId.map(_.id),
      assigneeId.map(_.value),
      issueId.map(_.value),
      createdUserId.map(_.value),
      offset,
      count
    ))

  override def countByCreatedOrAssigned(userId: UserId)(implicit io: IOContext): Future[Int] =
    // The project lookup comes first because the count is limited to the user's related projects
    // (queried with FlagQuery.False). The DAO count then runs in the yield, as a map step on that
    // Future.
    for {
      // TODO create specific method
      projects <- projectRepository.allRelatedProjects(userId, FlagQuery.False)
    } yield PullRequestDao.countByCreatedOrAssigned(userId.value, projects.map(_.id.value))

  override def add(pullRequest: PullRequest)(implicit io: IOContext): Future[PullRequest] = Future {
    // Only the id is read back from the created record; every other field of the result comes from
    // the input.
    val id = PullRequestDao.create(
      pullRequest.projectId.value,
      pullRequest.repositoryId.value,
      pullRequest.number,
      pullRequest.summary,
      pullRequest.description,
      pullRequest.base,
      pullRequest.branch,
      pullRequest.status.id,
      pullRequest.assignee.map(_.id.value),
      pullRequest.issueId.map(_.value),
      mergeCommit = pullRequest.mergeCommit,
      baseCommit = pullRequest.baseCommit,
      branchCommit = pullRequest.branchCommit,
      closedAt = pullRequest.closedAt,
      mergedAt = pullRequest.mergedAt,
      createdUserId = pullRequest.createdUser.map(_.id.value),
      created = pullRequest.created,
      updatedUserId = pullRequest.updatedUser.map(_.id.value),
      updated = pullRequest.updated
    ).id
    pullRequest.copy(id = PullRequestId(id))
  }

  override def update(pullRequest: PullRequest)(implicit io: IOContext): Future[PullRequest] = Future {
    // The whole pull request is converted into a record and saved, so every field is written, not
    // only the changed ones.
    PullRequestDao.save(PullRequestRecord.toRecord(pullRequest))
    pullRequest
  }

  private def assemblePullRequest(record: PullRequestRecord)(implicit io: IOContext): Future[PullRequest] = {
    // The record's assignerId supplies the assignee. A missing id gives an already completed None
    // instead of a lookup.
    val assigneeF = record.assignerId.map(id => userRepository.optUserOfId(UserId(id))).getOrElse(Future.successful(None))
    val createdUserF = record.createdUserId.map(id => userRepository.optUserOfId(UserId(id))).getOrElse(Future.successful(None))
    val updatedUserF = record.updatedUserId.map(id => userRepository.optUserOfId(UserId(id))).getOrElse(Future.successful(None))
    // All three lookups start before this for-comprehension, so they run side by side and are only
    // awaited here in order. A failure in any of them fails the assembly.
    for {
      assignee <- assigneeF
      createdUser <- createdUserF
      updatedUser <- updatedUserF
    } yield PullRequestRecord.toPullRequest(record, assignee, createdUser, updatedUser)
  }

  private def assemblePullRequests(records: List[PullRequestRecord])(implicit io: IOContext): Future[List[PullRequest]] =
    // An empty list yields an empty result, and one failed assembly fails the whole list.
    Future.sequence(records.map(assemblePullRequest))
}
