/*
 * Implements the IssueType repository on top of IssueTypeDao, converting between IssueTypeRecord
 * rows and domain IssueType values through IssueTypeRecord. Every method wraps its DAO call in a
 * Future run on contexts.dbOperations, passed as Future's second argument list, so database work
 * runs there rather than on the caller's context. Exceptions thrown inside a body reach the caller
 * as a failed Future, not as a thrown exception.
 */
package backlog.port.adapter.persistence

import backlog.domain.model.project._
import backlog.port.adapter.persistence.mysql.IssueTypeDao
import backlog.port.adapter.persistence.record.IssueTypeRecord
import backlog.support.{Contexts, IOContext}
import javax.inject.Inject

import scala.concurrent.Future

/**
  * IssueTypeリポジトリ(MySQL)
  */
class IssueTypeRepositoryOnDB @Inject()(contexts: Contexts) extends IssueTypeRepository {

  /**
    * IssueTypeを識別するIDからIssueTypeを取得する。
    *
    * @param projectId プロジェクトID
    * @param issueTypeId 種別ID
    * @return 種別
    */
  override def issueTypeOfId(projectId: ProjectId,
                             issueTypeId: IssueTypeId)(implicit io: IOContext): Future[IssueType] = Future {
    // A missing row fails the Future with NoSuchElementException naming both ids, instead of
    // yielding an Option.
    IssueTypeDao
      .find(projectId.value, issueTypeId.value)
      .map(IssueTypeRecord.toIssueType)
      .getOrElse(
        throw new NoSuchElementException(
          s"No such issueType. (projectId:$projectId, issueTypeId:$issueTypeId)"))
  }(contexts.dbOperations)

  /**
    * 指定したプロジェクトに紐づくIssueTypeをすべて取得する。
    *
    * @param projectId プロジェクトID
    * @return 種別リスト
    */
  override def allIssueTypesOfProjectId(projectId: ProjectId)(
      implicit io: IOContext): Future[List[IssueType]] = Future {
    // A project with no rows yields an empty list, not a failure.
    IssueTypeDao.findByProjectId(projectId.value).map(IssueTypeRecord.toIssueType)
  }(contexts.dbOperations)

  /**
    * IssueTypeを永続化する。
    *
    * @param issueType 種別
    * @return 種別
    */
  override def add(issueType: IssueType)(implicit io: IOContext): Future[IssueType] = Future {
    // The row is created from the entity's fields without its id; the result is rebuilt from the
    // record the DAO returns, not from the argument.
    IssueTypeRecord.toIssueType(
      IssueTypeDao.create(issueType.projectId.value,
                          issueType.name,
                          issueType.displayOrder,
                          issueType.color,
                          issueType.createdUserId.map(_.value),
                          issueType.created,
                          issueType.updatedUserId.map(_.value),
                          issueType.updated))
  }(contexts.dbOperations)

  /**
    * IssueTypeを更新する。
    *
    * @param issueType 種別
    * @return 種別
    */
  override def update(issueType: IssueType)(implicit io: IOContext): Future[IssueType] = Future {
    // The value returned by save is discarded.
    IssueTypeDao.save(IssueTypeRecord.toRecord(issueType))
    // The argument is returned as it was passed in, not read back from the database.
    issueType
  }(contexts.dbOperations)

  /**
    * IssueTypeを削除する。
    *
    * @param issueType 種別
    */
  override def remove(issueType: IssueType)(implicit io: IOContext): Future[Unit] = Future {
    // Only the id is passed to destroy, and the Future completes with Unit once the call returns.
    IssueTypeDao.destroy(issueType.id.value)
  }(contexts.dbOperations)
}
