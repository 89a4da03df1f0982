/*
 * Adapts SharedFileDao lookups and inserts to the SharedFileRepository port, turning
 * SharedFileRecord rows into domain SharedFile values. Each method unwraps domain ids to their raw
 * value before the DAO call and maps each returned record through SharedFileRecord.toSharedFile.
 * Single-file lookups turn a missing row into a NoSuchElementException, which fails the returned
 * Future. List lookups pass on whatever the DAO returns, including an empty list.
 */
package backlog.port.adapter.persistence

import java.time.LocalDate

import scala.concurrent.Future

import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.sharedfile.{SharedFile, SharedFileId, SharedFileRepository, SharedFileSort}
import backlog.domain.model.space.UserId
import backlog.domain.model.wiki.WikiId
import backlog.port.adapter.persistence.mysql.SharedFileDao
import backlog.port.adapter.persistence.record.SharedFileRecord
import backlog.support.{Contexts, IOContext, OffsetPagination, Order}

import javax.inject.Inject

/**
 * Every method wraps its DAO call in a Future run on contexts.dbOperations, so the database work
 * stays off the caller's execution context; new methods should pass the same context.
 */
class SharedFileRepositoryOnDB @Inject()(contexts: Contexts) extends SharedFileRepository {

  /**
   * A file absent from the given project fails the Future with NoSuchElementException carrying
   * both ids, so callers should recover on that exception rather than expect an Option.
   */
  override def fileOfId(projectId: ProjectId, id: SharedFileId)(
      implicit io: IOContext): Future[SharedFile] = Future {
    SharedFileDao
      .find(projectId.value, id.value)
      .map(SharedFileRecord.toSharedFile)
      .getOrElse {
        throw new NoSuchElementException(s"No such SharedFile. (projectId:$projectId, id:$id)")
      }
  }(contexts.dbOperations)

  /**
   * Follows the same failure rule as fileOfId. The issue id is passed to the DAO before the file
   * id.
   */
  override def fileOfIssue(issueId: IssueId, id: SharedFileId)(
      implicit io: IOContext): Future[SharedFile] = Future {
    SharedFileDao
      .findByIdAndIssueId(issueId.value, id.value)
      .map(SharedFileRecord.toSharedFile)
      .getOrElse {
        throw new NoSuchElementException(s"No such SharedFile. (issueId:$issueId, id:$id)")
      }
  }(contexts.dbOperations)

  /**
   * The wiki id is handed to findByIdAndPageId as the page id, and a missing file fails the Future
   * the same way.
   */
  override def fileOfWiki(wikiId: WikiId, id: SharedFileId)(
      implicit io: IOContext): Future[SharedFile] = Future {
    SharedFileDao
      .findByIdAndPageId(wikiId.value, id.value)
      .map(SharedFileRecord.toSharedFile)
      .getOrElse {
        throw new NoSuchElementException(s"No such SharedFile. (wikiId:$wikiId, id:$id)")
      }
  }(contexts.dbOperations)

  /**
   * Unlike fileOfId, ids with no row raise no error here, so the result holds only what findByIds
   * returns and may be shorter than ids.
   */
  override def allFilesOfIds(projectId: ProjectId, ids: Seq[SharedFileId])(
      implicit io: IOContext): Future[List[SharedFile]] = Future {
    SharedFileDao
      .findByIds(projectId.value, ids.map(_.value))
      .map(SharedFileRecord.toSharedFile)
  }(contexts.dbOperations)

  /**
   * The pagination value reaches the DAO unchanged, so the page size and offset are applied there.
   */
  override def allFilesOfDir(projectId: ProjectId, dir: String, pagination: OffsetPagination)(
      implicit io: IOContext): Future[List[SharedFile]] = Future {
    SharedFileDao
      .findByDir(projectId.value, dir, pagination)
      .map(SharedFileRecord.toSharedFile)
  }(contexts.dbOperations)

  override def allFilesOfIssue(issueId: IssueId)(
      implicit io: IOContext): Future[List[SharedFile]] = Future {
    SharedFileDao
      .findByIssueId(issueId.value)
      .map(SharedFileRecord.toSharedFile)
  }(contexts.dbOperations)

  override def allFilesOfWiki(wikiId: WikiId)(
      implicit io: IOContext): Future[List[SharedFile]] = Future {
    SharedFileDao
      .findByPageId(wikiId.value)
      .map(SharedFileRecord.toSharedFile)
  }(contexts.dbOperations)

  /**
   * Of the filters, only updatedUserId is unwrapped from its domain type. The sort, order, limit,
   * dates and query text go to findByQuery as given, and absent Options are left to the DAO.
   */
  override def allFilesOfQuery(projectId: ProjectId,
                               sort: SharedFileSort,
                               order: Order,
                               limit: Int,
                               fromDate: Option[LocalDate],
                               toDate: Option[LocalDate],
                               updatedUserId: Option[UserId],
                               query: String)(implicit io: IOContext): Future[List[SharedFile]] =
    Future {
      SharedFileDao
        .findByQuery(projectId.value,
                     sort,
                     order,
                     limit,
                     fromDate,
                     toDate,
                     updatedUserId.map(_.value),
                     query)
        .map(SharedFileRecord.toSharedFile)
    }(contexts.dbOperations)

  override def recentlyUpdatedFiles(projectId: ProjectId, count: Int)(
      implicit io: IOContext): Future[List[SharedFile]] = Future {
    SharedFileDao
      .recentlyUpdatedFiles(projectId.value, count)
      .map(SharedFileRecord.toSharedFile)
  }(contexts.dbOperations)

  /**
   * The result is built from the record that create returns, not from the argument. The argument's
   * own id is never passed to create, so the returned id comes from the stored row.
   */
  override def add(sharedFile: SharedFile)(implicit io: IOContext): Future[SharedFile] = Future {
    SharedFileRecord.toSharedFile(
      SharedFileDao.create(
        sharedFile.projectId.value,
        sharedFile.dir,
        sharedFile.name,
        sharedFile.size,
        sharedFile.typeId.id,
        sharedFile.createdUserId.map(_.value),
        sharedFile.created,
        sharedFile.updatedUserId.map(_.value),
        sharedFile.updated
      ))
  }(contexts.dbOperations)
}
