/*
 * Finds and adds a project's wiki tags. Tag has no project or audit fields, so add takes the
 * project, the creator and the time as separate arguments.
 */
package backlog.domain.model.wiki

import java.time.ZonedDateTime

import scala.concurrent.Future

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.support.IOContext

trait TagRepository {

  def allTagsOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[Tag]]

  def allTagsOfWiki(wikiId: WikiId)(implicit io: IOContext): Future[List[Tag]]

  /**
   * Matches by name within one project, where tag names are unique.
   */
  def allTagsByNames(projectId: ProjectId, names: Seq[String])(implicit io: IOContext): Future[List[Tag]]

  def add(projectId: ProjectId, tag: Tag, createdUserId: Option[UserId], created: ZonedDateTime)(
      implicit io: IOContext): Future[Tag]

  /** Removes the project's tags that no wiki page uses any more. */
  def removeUnnecessaryTags(projectId: ProjectId)(implicit io: IOContext): Future[Unit]
}
