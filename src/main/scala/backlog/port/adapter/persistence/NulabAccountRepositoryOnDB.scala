/*
 * Stores and looks up Nulab accounts through the MySQL DAO, turning each row into a domain
 * NulabAccount via NulabAccountRecord. Every method runs its DAO call inside a Future on the
 * dbOperations execution context taken from the injected Contexts. Single-account lookups fail
 * their Future with NoSuchElementException when no row matches, while the opt variants complete
 * with None instead.
 */
package backlog
package port.adapter.persistence

import javax.inject._
import backlog.domain.model.space.{SpaceId, UserId}
import backlog.domain.model.nulabaccount.{NulabAccountId, NulabAccount, NulabAccountRepository}
import backlog.port.adapter.persistence.record.NulabAccountRecord
import backlog.support.{IOContext, Contexts}
import scala.concurrent.Future

class NulabAccountRepositoryOnDB @Inject()(contexts: Contexts) extends NulabAccountRepository {
  import mysql._

  override def accountOfUserId(userId: UserId)(implicit io: IOContext): Future[NulabAccount] = Future {
    // The exception is thrown inside the Future body, so callers see a failed Future rather than a
    // thrown exception.
    NulabAccountDao.findByUserId(userId.value).map(NulabAccountRecord.toNulabAccount).getOrElse {
      throw new NoSuchElementException(s"No such account. (userId:$userId)") }
  }(contexts.dbOperations)
  override def accountOfNulabId(spaceId: SpaceId, nulabId: String)(implicit io: IOContext): Future[NulabAccount] = Future {
    NulabAccountDao.findBySpaceIdAndNulabId(spaceId.value, nulabId).map(NulabAccountRecord.toNulabAccount).getOrElse {
      throw new NoSuchElementException(s"No such account. (spaceId:$spaceId, nulabId:$nulabId)") }
  }(contexts.dbOperations)
  override def accountOfInvitationNulabId(spaceId: SpaceId, invitationNulabId: String)(implicit io: IOContext): Future[NulabAccount] = Future {
    NulabAccountDao.findBySpaceIdAndInvitationNulabId(spaceId.value, invitationNulabId).map(NulabAccountRecord.toNulabAccount).getOrElse {
      throw new NoSuchElementException(s"No such account. (spaceId:$spaceId, invitationNulabId:$invitationNulabId)") }
  }(contexts.dbOperations)
  /**
   * This is not wrapped in getOrElse, so a space with no matching rows completes with whatever the
   * DAO returns rather than failing.
   */
  override def allAccounts(spaceId: SpaceId)(implicit io: IOContext): Future[List[NulabAccount]] = Future {
    NulabAccountDao.findBySpaceId(spaceId.value).map(NulabAccountRecord.toNulabAccount)
  }(contexts.dbOperations)
  override def optAccountOfUserId(userId: UserId)(implicit io: IOContext): Future[Option[NulabAccount]] = Future {
    NulabAccountDao.findByUserId(userId.value).map(NulabAccountRecord.toNulabAccount)
  }(contexts.dbOperations)
  override def optAccountOfNulabId(spaceId: SpaceId, nulabId: String)(implicit io: IOContext): Future[Option[NulabAccount]] = Future {
    NulabAccountDao.findBySpaceIdAndNulabId(spaceId.value, nulabId).map(NulabAccountRecord.toNulabAccount)
  }(contexts.dbOperations)
  override def remove(nulabAccountId: NulabAccountId)(implicit io: IOContext): Future[Unit] = Future {
    NulabAccountDao.destroy(nulabAccountId.value) }(contexts.dbOperations)
  /**
   * The returned account is rebuilt from the row that create gives back, not the argument passed
   * in; synchronize is wrapped in Some because the DAO parameter is optional.
   */
  override def add(nulabAccount: NulabAccount)(implicit io: IOContext): Future[NulabAccount] = Future {
    import nulabAccount._
    NulabAccountRecord.toNulabAccount(NulabAccountDao.create(spaceId.value, userId.value, synchronize = Some(synchronize),
      nulabId = nulabId, invitationNulabId = invitationNulabId, uniqueId = uniqueId, mailAddress = mailAddress,
      name = name, role = role.map(_.value),
      acceptedInvitation = acceptedInvitation, createdUserId = createdUserId.map(_.value), created = created,
      updatedUserId = updatedUserId.map(_.value), updated = updated))
  }(contexts.dbOperations)
  /**
   * The returned value is the argument itself, so it does not show anything the save may have
   * changed in the row.
   */
  override def update(nulabAccount: NulabAccount)(implicit io: IOContext): Future[NulabAccount] = Future {
    NulabAccountDao.save(NulabAccountRecord.toRecord(nulabAccount))
    nulabAccount
  }(contexts.dbOperations)
}
