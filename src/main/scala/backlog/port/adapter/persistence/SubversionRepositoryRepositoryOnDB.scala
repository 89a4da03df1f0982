/*
 * Stores Subversion repositories through RepositoryDao, filtering and tagging rows by
 * RepositoryType.Subversion's id. Lookups and creates turn records back into domain values with
 * the RepositoryRecord conversions, while update and remove turn the domain value into a record
 * first. Every DAO call runs inside a Future with the imported dbOperations context, so DAO
 * exceptions become failed futures.
 */
package backlog.port.adapter.persistence

import scala.concurrent.Future

import javax.inject.Inject

import backlog.support.{ Contexts, IOContext }
import backlog.domain.model.project.{ ProjectId, RepositoryType }
import backlog.domain.model.subversion.{ SubversionRepository, SubversionRepositoryRepository }
import backlog.port.adapter.persistence.mysql.RepositoryDao
import backlog.port.adapter.persistence.record.RepositoryRecord._

class SubversionRepositoryRepositoryOnDB @Inject() (contexts: Contexts) extends SubversionRepositoryRepository {
  import contexts.dbOperations

  override def repositoryOfName(projectId: ProjectId, repoName: String)(implicit io: IOContext): Future[SubversionRepository] = {
    Future {
      // The type id limits the name lookup to Subversion entries, so a same-named repository of
      // another type is not found.
      RepositoryDao.findByName(projectId.value, repoName, RepositoryType.Subversion.id).map { repositoryRecord =>
        toSubversionRepository(repositoryRecord)
      }.getOrElse {
        throw new NoSuchElementException(s"No such SubversionRepository. (projectId:$projectId, repoIdOrName:$repoName )")
      }
    }
  }

  override def add(subversionRepository: SubversionRepository)(implicit io: IOContext): Future[SubversionRepository] = {
    Future {
      // User ids are unwrapped to raw values and stay None when absent; the result is built from
      // the returned record.
      val repositoryRecord = RepositoryDao.create(subversionRepository.projectId.value,
        RepositoryType.Subversion.id,
        subversionRepository.name,
        subversionRepository.description,
        subversionRepository.hookUrl,
        subversionRepository.displayOrder,
        subversionRepository.createdUserId.map(_.value),
        subversionRepository.created,
        subversionRepository.updatedUserId.map(_.value),
        subversionRepository.updated)

      toSubversionRepository(repositoryRecord)
    }
  }

  override def update(subversionRepository: SubversionRepository)(implicit io: IOContext): Future[SubversionRepository] = {
    Future {
      // The saved record is ignored; the caller's value is returned as given.
      RepositoryDao.save(toRecord(subversionRepository))
      subversionRepository
    }
  }

  override def remove(subversionRepository: SubversionRepository)(implicit io: IOContext): Future[Unit] = {
    Future {
      RepositoryDao.destroy(toRecord(subversionRepository))
    }
  }
}
