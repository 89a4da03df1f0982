/*
 * Stores a project's hosted Subversion repositories; lookup is by project and repository name, and
 * remove takes the whole record rather than an id. Calls take an implicit IOContext and return
 * Futures.
 */
package backlog.domain.model.subversion

import scala.concurrent.Future

import backlog.domain.model.project.ProjectId
import backlog.support.IOContext

trait SubversionRepositoryRepository {

  def repositoryOfName(projectId: ProjectId, repoName: String)(implicit io: IOContext): Future[SubversionRepository]

  def add(subversionRepository: SubversionRepository)(implicit io: IOContext): Future[SubversionRepository]

  def update(subversionRepository: SubversionRepository)(implicit io: IOContext): Future[SubversionRepository]

  def remove(subversionRepository: SubversionRepository)(implicit io: IOContext): Future[Unit]
}
