/*
 * Reads and writes the largest pull request number recorded per Git repository through
 * MaxPullRequestNumberDao, converting between the domain MaxPullRequestNumber and its database
 * form. Each method wraps its DAO call in a Future run on contexts.dbOperations, so database work
 * runs on that executor rather than the caller's. Both add and update hand back the value they
 * were given instead of reading the row again.
 */
package backlog.port.adapter.persistence

import scala.concurrent.Future

import javax.inject.Inject

import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.pullrequest.MaxPullRequestNumber
import backlog.domain.model.pullrequest.MaxPullRequestNumberRepository
import backlog.port.adapter.persistence.mysql.MaxPullRequestNumberDao
import backlog.port.adapter.persistence.record.MaxPullRequestNumberRecord
import backlog.support.Contexts
import backlog.support.IOContext

class MaxPullRequestNumberRepositoryOnDB @Inject() (contexts: Contexts) extends MaxPullRequestNumberRepository {
  def optMaxPullRequestNumberOfRepository(repositoryId: GitRepositoryId)(implicit
      io: IOContext): Future[Option[MaxPullRequestNumber]] = Future {
    // A repository with no stored row yields Future(None); otherwise the one record found is
    // converted to the domain type.
    MaxPullRequestNumberDao.find(repositoryId.value).map(MaxPullRequestNumberRecord.toMaxPullRequestNumber)
  }(contexts.dbOperations)

  def add(maxPullRequestNumber: MaxPullRequestNumber)(implicit io: IOContext): Future[MaxPullRequestNumber] = Future {
    // The columns are passed one by one, and the optional creator and updater ids are unwrapped to
    // their raw values, staying None when absent.
    MaxPullRequestNumberDao.create(
      maxPullRequestNumber.repositoryId.value,
      maxPullRequestNumber.maxNumber,
      maxPullRequestNumber.createdUserId.map(_.value),
      maxPullRequestNumber.created,
      maxPullRequestNumber.updatedUserId.map(_.value),
      maxPullRequestNumber.updated
    )
    // The result is the argument itself, not a re-read of what the database stored.
    maxPullRequestNumber
  }(contexts.dbOperations)

  def update(maxPullRequestNumber: MaxPullRequestNumber)(implicit io: IOContext): Future[MaxPullRequestNumber] =
    Future {
      // Unlike add, the whole domain object is converted with MaxPullRequestNumberRecord.toRecord
      // and saved as a single record.
      MaxPullRequestNumberDao.save(MaxPullRequestNumberRecord.toRecord(maxPullRequestNumber))
      maxPullRequestNumber
    }(contexts.dbOperations)
}
