/*
 * Loads and stores project Git settings through GitDao, running each blocking call in a Future on
 * the contexts.dbOperations executor and converting between GitSetting and records with the
 * imported toGit and toRecord.
 */
package backlog.port.adapter.persistence

import backlog.domain.model.git.{GitSetting, GitSettingRepository}
import backlog.domain.model.project.ProjectId
import backlog.port.adapter.persistence.mysql.GitDao
import backlog.port.adapter.persistence.record.GitRecord._

import backlog.support.{Contexts, IOContext}
import javax.inject.Inject
import scala.concurrent.Future

class GitSettingRepositoryOnDB @Inject()(contexts: Contexts) extends GitSettingRepository {
  /**
   * Yields None when GitDao finds no record for the project.
   */
  override def optOfProject(projectId: ProjectId)(implicit io: IOContext): Future[Option[GitSetting]] = Future {
    GitDao.findByProjectId(projectId.value).map(toGit)
  }(contexts.dbOperations)

  override def allGitSettingOfProject(projectIds: Seq[ProjectId])(implicit io: IOContext): Future[List[GitSetting]] = Future {
    GitDao.findByProjectIds(projectIds.map(_.value)).map(toGit)
  }(contexts.dbOperations)

  /**
   * The result is built from the record that GitDao.create returns, not from the argument.
   */
  override def add(git: GitSetting)(implicit io: IOContext): Future[GitSetting] = Future {
    toGit(GitDao.create(
      git.projectId.value,
      git.gitType.id,
      git.commitIssueUpdate,
      git.createdUserId.map(_.value),
      git.created,
      git.updatedUserId.map(_.value),
      git.updated
    ))
  }(contexts.dbOperations)

  /**
   * Returns the argument unchanged, so nothing GitDao.save writes is read back.
   */
  override def update(git: GitSetting)(implicit io: IOContext): Future[GitSetting] = Future {
    GitDao.save(toRecord(git))
    git
  }(contexts.dbOperations)
}
