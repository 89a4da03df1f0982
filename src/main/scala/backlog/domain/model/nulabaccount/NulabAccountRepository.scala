/*
 * Declares the asynchronous store of account-service accounts linked to users. Accounts can be
 * read by user id, or within a space by account id or invitation id, and listed per space. The
 * store also adds, updates and removes accounts. Every call takes an implicit IOContext and
 * returns a Future.
 */
package backlog.domain.model.nulabaccount

import scala.concurrent.Future

import backlog.domain.model.space.{ SpaceId, UserId }
import backlog.support.IOContext

trait NulabAccountRepository {
  def accountOfUserId(userId: UserId)(implicit io: IOContext): Future[NulabAccount]
  def accountOfNulabId(spaceId: SpaceId, nulabId: String)(implicit io: IOContext): Future[NulabAccount]
  def accountOfInvitationNulabId(spaceId: SpaceId, invitationNulabId: String)(implicit io: IOContext): Future[NulabAccount]
  def allAccounts(spaceId: SpaceId)(implicit io: IOContext): Future[List[NulabAccount]]
  /**
   * Option-returning twin of accountOfUserId, so a caller can handle a missing link as None.
   */
  def optAccountOfUserId(userId: UserId)(implicit io: IOContext): Future[Option[NulabAccount]]
  def optAccountOfNulabId(spaceId: SpaceId, nulabId: String)(implicit io: IOContext): Future[Option[NulabAccount]]
  def remove(nulabAccountId: NulabAccountId)(implicit io: IOContext): Future[Unit]
  def add(nulabAccount: NulabAccount)(implicit io: IOContext): Future[NulabAccount]
  def update(nulabAccount: NulabAccount)(implicit io: IOContext): Future[NulabAccount]
}
