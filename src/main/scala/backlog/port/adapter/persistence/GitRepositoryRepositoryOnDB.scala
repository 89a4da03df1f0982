/*
 * Looks up, creates and deletes Git repository records, turning DAO rows into domain GitRepository
 * values. Each method wraps its DAO call in a Future, with contexts.dbOperations in scope and the
 * caller's implicit IOContext. A missing row becomes a failed Future holding
 * NoSuchElementException. repositoryOfIdOrName relies on that failure to fall back from id lookup
 * to name lookup.
 */
package backlog
package port.adapter.persistence

import javax.inject.Inject
import scala.concurrent.Future
import scala.util.control.Exception._
import domain.model.git._
import domain.model.project._
import domain.model.space.SpaceId
import port.adapter.persistence.mysql._
import support.{ Contexts, IOContext }

class GitRepositoryRepositoryOnDB @Inject() (
    contexts: Contexts
) extends GitRepositoryRepository {

  import contexts.dbOperations

  // A numeric value is tried as an id first, then as a name
  override def repositoryOfIdOrName(projectId: ProjectId, repoIdOrName: String)(implicit io: IOContext): Future[GitRepository] =
    // allCatch.opt turns a failed toInt into None. For example, "42" gives
    // Some(GitRepositoryId(42)), while "my-repo" or the overflowing "99999999999" give None and go
    // straight to name lookup.
    allCatch.opt(GitRepositoryId(repoIdOrName.toInt)) match {
      case Some(repoId) => repositoryOfId(projectId, repoId).recoverWith {
        // Only a not-found failure falls back, so a repository named "42" is still found when no
        // id 42 exists. Other failures pass through unchanged.
        case _: NoSuchElementException => repositoryOfName(projectId, repoIdOrName)
      }
      case None => repositoryOfName(projectId, repoIdOrName)
    }

  override def repositoryOfId(projectId: ProjectId, repoId: GitRepositoryId)(implicit io: IOContext): Future[GitRepository] = Future {
    import port.adapter.persistence.record.RepositoryRecord._
    // Unlike the other queries, this one passes no repository type id.
    RepositoryDao.findByProjectIdAndId(projectId.value, repoId.value).map(toGitRepository).getOrElse {
      throw new NoSuchElementException(s"No such GitRepository. (projectId:$projectId, repoId:$repoId )")
    }
  }

  override def repositoryOfName(projectId: ProjectId, repoName: String)(implicit io: IOContext): Future[GitRepository] = Future {
    import port.adapter.persistence.record.RepositoryRecord._
    RepositoryDao.findByName(projectId.value, repoName, RepositoryType.Git.id).map(toGitRepository).getOrElse {
      throw new NoSuchElementException(s"No such GitRepository. (projectId:$projectId, repoIdOrName:$repoName )")
    }
  }

  override def allRepositoriesOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[GitRepository]] = Future {
    import port.adapter.persistence.record.RepositoryRecord._
    RepositoryDao.findByProjectId(projectId.value, RepositoryType.Git.id).map(toGitRepository)
  }

  override def allRepositoriesOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[List[GitRepository]] = Future {
    import port.adapter.persistence.record.RepositoryRecord._
    // Collects the space's project ids so that one query can fetch the Git repositories of all of
    // them.
    val projectIds = ProjectDao.findIdsBySpaceId(spaceId.value, None)
    RepositoryDao.findByProjectIds(projectIds, RepositoryType.Git.id).map(toGitRepository)
  }

  override def add(gitRepository: GitRepository)(implicit io: IOContext): Future[GitRepository] = Future {
    import port.adapter.persistence.record.RepositoryRecord._
    // The result is built from the record that create returns, not from the argument.
    toGitRepository(RepositoryDao.create(
      projectId = gitRepository.projectId.value,
      typeId = RepositoryType.Git.id,
      name = gitRepository.name,
      description = gitRepository.description,
      hookUrl = gitRepository.hookUrl,
      displayOrder = gitRepository.displayOrder,
      createdUserId = gitRepository.createdUserId.map(_.value),
      created = gitRepository.created,
      updatedUserId = gitRepository.updatedUserId.map(_.value),
      updated = gitRepository.updated
    ))
  }

  override def removeOfProject(projectId: ProjectId)(implicit io: IOContext): Future[Int] = Future {
    // The result is the count from destroyByProjectId, and only rows with the Git type id are
    // targeted.
    RepositoryDao.destroyByProjectId(projectId.value, RepositoryType.Git.id)
  }

}
