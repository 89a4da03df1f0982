/*
 * Records the wiki pages each user viewed and lists them a page at a time. It removes entries for
 * one page, for one whole project, or for users who left a project.
 */
package backlog.domain.model.wiki

import scala.concurrent.Future

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.support.{ IOContext, OffsetPagination }

trait UserRecentWikiRepository {

  /**
   * Pages by offset through the user's viewed pages.
   */
  def recentlyViewedWikis(userId: UserId, pagination: OffsetPagination)(implicit io: IOContext): Future[List[UserRecentWiki]]

  def add(userRecentWiki: UserRecentWiki)(implicit io: IOContext): Future[UserRecentWiki]

  def remove(userId: UserId, projectId: ProjectId, wikiId: WikiId)(implicit io: IOContext): Future[Unit]

  /**
   * Without wikiId, removes all of the user's entries in that project.
   */
  def remove(userId: UserId, projectId: ProjectId)(implicit io: IOContext): Future[Unit]

  /** Removes, in each project, the entries of users who are no longer its members. */
  def removeNotProjectUser(projectIds: List[ProjectId])(implicit io: IOContext): Future[Unit]
}
