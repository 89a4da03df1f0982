/*
 * Implements the version repository over the database by calling VersionDao and mapping each
 * record to a domain Version with VersionRecord.toVersion. Every method wraps its blocking DAO
 * call in a Future run on contexts.dbOperations, so any exception the DAO throws becomes a failed
 * future instead of escaping to the caller. Reads are filtered by project, by issue or by an
 * active date range, while writes go through create, save or remove.
 */
package backlog.port.adapter.persistence

import java.time.LocalDate

import javax.inject.Inject

import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.{ProjectId, Version, VersionId, VersionRepository}
import backlog.port.adapter.persistence.mysql.VersionDao
import backlog.port.adapter.persistence.record.VersionRecord
import backlog.support.{Contexts, IOContext}

import scala.concurrent.Future

class VersionRepositoryOnDB @Inject() (contexts: Contexts) extends VersionRepository {

  /**
   * A missing row fails the future with NoSuchElementException, so callers get no Option for an
   * absent version.
   */
  override def versionOfId(projectId: ProjectId, versionId: VersionId)(implicit io: IOContext): Future[Version] = Future {
    VersionDao.find(projectId.value, versionId.value).map(VersionRecord.toVersion).getOrElse {
      throw new NoSuchElementException(s"No such version. (projectId:$projectId versionId: $versionId)")
    }
  }(contexts.dbOperations)

  override def allVersionsOfId(projectId: ProjectId, ids: Seq[VersionId])(implicit io: IOContext): Future[List[Version]] = Future {
    // Nothing here compares the result size with ids, so this method raises no error for an id
    // that has no row.
    VersionDao.findByIds(projectId.value, ids.map(_.value)).map(VersionRecord.toVersion)
  }(contexts.dbOperations)

  override def allVersionsOfProjectId(projectId: ProjectId)(implicit io: IOContext): Future[List[Version]] = Future {
    VersionDao.findByProjectId(projectId.value).map(VersionRecord.toVersion)
  }(contexts.dbOperations)

  override def allMilestonesOfIssueId(issueId: IssueId)(implicit io: IOContext): Future[List[Version]] = Future {
    VersionDao.findIssueMilestoneByIssueId(issueId.value).map(VersionRecord.toVersion)
  }(contexts.dbOperations)

  override def allVersionsOfIssueId(issueId: IssueId)(implicit io: IOContext): Future[List[Version]] = Future {
    VersionDao.findIssueVersionByIssueId(issueId.value).map(VersionRecord.toVersion)
  }(contexts.dbOperations)

  override def allActiveMilestonesOfProject(projectId: ProjectId, startDate: LocalDate, reverseBufferDate: LocalDate)
                                           (implicit io: IOContext): Future[List[Version]] = Future {
    VersionDao.findActiveMilestoneByProjectId(projectId.value, startDate, reverseBufferDate).map(VersionRecord.toVersion)
  }(contexts.dbOperations)

  override def add(version: Version)(implicit io: IOContext): Future[Version] = Future {
    // The domain releaseDueDate is written to the referenceDate column, and the returned Version
    // is built from the record that create gives back, not from the input.
    VersionRecord.toVersion(VersionDao.create(
      name = version.name,
      projectId = Some(version.projectId.value),
      description = version.description,
      startDate = version.startDate,
      referenceDate = version.releaseDueDate,
      displayOrder = version.displayOrder,
      archived = version.archived,
      createdUserId = version.createdUserId.map(_.value),
      created = version.created,
      updatedUserId = version.updatedUserId.map(_.value),
      updated = version.updated)
    )
  }(contexts.dbOperations)

  override def update(version: Version)(implicit io: IOContext): Future[Version] = Future {
    // The result of save is discarded, and the input version is returned unchanged without reading
    // the row back.
    VersionDao.save(VersionRecord.toRecord(version))
    version
  }(contexts.dbOperations)

  override def remove(versionId: VersionId)(implicit io: IOContext): Future[Unit] = Future {
    // Deletion is keyed by version id alone, with no project in the call.
    VersionDao.remove(versionId.value)
  }(contexts.dbOperations)
}
