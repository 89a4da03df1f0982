/*
 * Declares lookup and storage of a project's git repositories, each call asynchronous under an
 * IOContext. Lookups are scoped by project because a GitRepository name is unique only within its
 * project.
 */
package backlog.domain.model.git

import scala.concurrent.Future

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.SpaceId
import backlog.support.IOContext

trait GitRepositoryRepository {

  /**
   * repoIdOrName is text that is either the repository's id or its name, so one lookup serves both
   * ways of naming it.
   */
  def repositoryOfIdOrName(projectId: ProjectId, repoIdOrName: String)(implicit io: IOContext): Future[GitRepository]

  def repositoryOfId(projectId: ProjectId, repoId: GitRepositoryId)(implicit io: IOContext): Future[GitRepository]

  def repositoryOfName(projectId: ProjectId, repoName: String)(implicit io: IOContext): Future[GitRepository]

  def allRepositoriesOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[GitRepository]]

  def allRepositoriesOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[List[GitRepository]]

  def add(gitRepository: GitRepository)(implicit io: IOContext): Future[GitRepository]

  def removeOfProject(projectId: ProjectId)(implicit io: IOContext): Future[Int]
}
