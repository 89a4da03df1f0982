/*
 * Removes the party user rows of a user, answering with its id.
 */
package backlog.domain.model.space

import scala.concurrent.Future

import backlog.support.IOContext

trait PartyUserRepository {
  def removeByUserId(userId: UserId)(implicit ctx: IOContext): Future[UserId]
}
