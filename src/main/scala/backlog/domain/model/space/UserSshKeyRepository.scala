/*
 * Removes a user's SSH keys and answers with that user's UserId.
 */
package backlog.domain.model.space

import scala.concurrent.Future

import backlog.support.IOContext

trait UserSshKeyRepository {
  def removeByUserId(userId: UserId)(implicit ctx: IOContext): Future[UserId]
}
