/*
 * Keeps each project's maximum issue key id through MaxIssueIdentityDao, running every DAO call
 * inside a Future on contexts.dbOperations. Reads turn a record into the domain object with
 * MaxIssueIdentityRecord.toMaxIssueIdentity, update goes the other way with toRecord, and add
 * passes the fields to create directly. Both writes return their argument unchanged.
 */
package backlog.port.adapter.persistence

import scala.concurrent.Future

import backlog.domain.model.issue._
import backlog.domain.model.project.ProjectId
import backlog.port.adapter.persistence.mysql.MaxIssueIdentityDao
import backlog.port.adapter.persistence.record.MaxIssueIdentityRecord
import backlog.support.{ Contexts, IOContext }
import javax.inject.Inject

class MaxIssueIdentityRepositoryOnDB @Inject()(contexts: Contexts)
    extends MaxIssueIdentityRepository {

  /**
    * プロジェクトに紐づく現時点での最大の課題である最大の課題キーIDフェッチする。
    */
  def optMaxIssueIdentityOfProject(
      projectId: ProjectId
  )(implicit io: IOContext): Future[Option[MaxIssueIdentity]] =
    // Yields None when the DAO finds no row for the project; the record is converted only when one
    // is present.
    Future {
      MaxIssueIdentityDao
        .findByProjectId(projectId.value)
        .map(MaxIssueIdentityRecord.toMaxIssueIdentity)
    }(contexts.dbOperations)

  /**
    * 最大課題キーIDを永続化する。
    */
  def add(
      maxIssueIdentity: MaxIssueIdentity
  )(implicit io: IOContext): Future[MaxIssueIdentity] =
    Future {
      MaxIssueIdentityDao.create(
        projectId = maxIssueIdentity.projectId.value,
        maxKeyId = maxIssueIdentity.maxKeyId,
        createdUserId = maxIssueIdentity.createdUserId.map(_.value),
        created = maxIssueIdentity.created,
        updatedUserId = maxIssueIdentity.updatedUserId.map(_.value),
        updated = maxIssueIdentity.updated
      )
      // The record returned by create is ignored, so the caller gets back the input exactly as
      // passed.
      maxIssueIdentity
    }(contexts.dbOperations)

  /**
    * 最大課題キーIDを更新する。
    */
  def update(
      maxIssueIdentity: MaxIssueIdentity
  )(implicit io: IOContext): Future[MaxIssueIdentity] =
    Future {
      MaxIssueIdentityDao.save(MaxIssueIdentityRecord.toRecord(maxIssueIdentity))
      maxIssueIdentity
    }(contexts.dbOperations)
}
