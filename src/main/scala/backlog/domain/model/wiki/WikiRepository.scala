/*
 * Looks up, lists, checks and writes wiki pages, with every call returning a Future and taking an
 * implicit IOContext. Pages are found by id (optionally within a space), by project, or by name
 * within a project. The recently viewed and recently updated lists and the per-project count cover
 * the read side. add, update and remove are the writes.
 */
package backlog.domain.model.wiki

import scala.concurrent.Future

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.{ SpaceId, UserId }
import backlog.support.{ IOContext, OffsetPagination }

trait WikiRepository {

  def wikiOfSpaceIdAndId(spaceId: SpaceId, id: WikiId)(implicit io: IOContext): Future[Wiki]

  def wikiOfId(id: WikiId)(implicit io: IOContext): Future[Wiki]

  def wikiWithoutContentOfId(id: WikiId)(implicit io: IOContext): Future[Wiki]

  def allWikisOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[Wiki]]

  def allWikisOfProject(spaceId: SpaceId, projectId: ProjectId)(implicit io: IOContext): Future[List[Wiki]]

  def recentlyViewedWikis(userId: UserId, pagination: OffsetPagination)(implicit io: IOContext): Future[List[Wiki]]

  /**
   * Takes a plain count, where recentlyViewedWikis takes an OffsetPagination, so no offset can be
   * given here.
   */
  def recentlyUpdatedWikis(projectId: ProjectId, count: Int)(implicit io: IOContext): Future[List[Wiki]]

  def count(projectId: ProjectId, spaceId: SpaceId)(implicit io: IOContext): Future[Int]

  def existOfName(projectId: ProjectId, name: String)(implicit io: IOContext): Future[Boolean]

  def wikiOfName(projectId: ProjectId, name: String)(implicit io: IOContext): Future[Wiki]

  /** Stores the page and links its tags, creating the tags the project does not have yet. */
  def add(wiki: Wiki)(implicit io: IOContext): Future[Wiki]

  def update(wiki: Wiki)(implicit io: IOContext): Future[Wiki]

  def remove(wiki: Wiki)(implicit io: IOContext): Future[Unit]
}
