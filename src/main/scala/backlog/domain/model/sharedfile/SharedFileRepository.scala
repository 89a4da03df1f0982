/*
 * Declares the asynchronous store of shared file records, each call taking an implicit IOContext
 * and returning a Future. A file is found by id within a project, or among those an issue or wiki
 * page refers to. Lists come by ids, by one directory a page at a time, by issue or wiki, by a
 * sorted and filtered query, or as the most recently updated files. Records can only be added.
 */
package backlog.domain.model.sharedfile

import java.time.LocalDate

import scala.concurrent.Future

import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.domain.model.wiki.WikiId
import backlog.support.{ IOContext, OffsetPagination, Order }

trait SharedFileRepository {

  def fileOfId(projectId: ProjectId, id: SharedFileId)(implicit io: IOContext): Future[SharedFile]

  def fileOfIssue(issueId: IssueId, id: SharedFileId)(implicit io: IOContext): Future[SharedFile]

  def fileOfWiki(wikiId: WikiId, id: SharedFileId)(implicit io: IOContext): Future[SharedFile]

  /**
   * The ids are looked up within the given project.
   */
  def allFilesOfIds(projectId: ProjectId, ids: Seq[SharedFileId])(implicit io: IOContext): Future[List[SharedFile]]

  def allFilesOfDir(projectId: ProjectId, dir: String, pagination: OffsetPagination)(
      implicit io: IOContext): Future[List[SharedFile]]

  def allFilesOfIssue(issueId: IssueId)(implicit io: IOContext): Future[List[SharedFile]]

  def allFilesOfWiki(wikiId: WikiId)(implicit io: IOContext): Future[List[SharedFile]]

  /**
   * Sorted by a SharedFileSort key in the given Order.
   */
  def allFilesOfQuery(projectId: ProjectId,
                      sort: SharedFileSort,
                      order: Order,
                      limit: Int,
                      fromDate: Option[LocalDate],
                      toDate: Option[LocalDate],
                      updatedUserId: Option[UserId],
                      query: String)(implicit io: IOContext): Future[List[SharedFile]]

  def recentlyUpdatedFiles(projectId: ProjectId, count: Int)(implicit io: IOContext): Future[List[SharedFile]]

  def add(sharedFile: SharedFile)(implicit io: IOContext): Future[SharedFile]
}
