/*
 * Declares the store of each git repository's highest pull request number. The read returns an
 * Option, so a repository with no row yet shows as None, and the store offers add and update.
 */
package backlog.domain.model.pullrequest

import scala.concurrent.Future

import backlog.domain.model.git.GitRepositoryId
import backlog.support.IOContext

trait MaxPullRequestNumberRepository {

  def optMaxPullRequestNumberOfRepository(repositoryId: GitRepositoryId)(
      implicit io: IOContext): Future[Option[MaxPullRequestNumber]]

  def add(maxPullRequestNumber: MaxPullRequestNumber)(implicit io: IOContext): Future[MaxPullRequestNumber]

  def update(maxPullRequestNumber: MaxPullRequestNumber)(implicit io: IOContext): Future[MaxPullRequestNumber]
}
