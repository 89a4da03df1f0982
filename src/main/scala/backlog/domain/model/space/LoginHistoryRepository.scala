/*
 * Declares the asynchronous store of a user's sign-in records: counted, added, and removed when
 * updated before a given time. optOldestLoginHistoryUpdatedOfUser gives one update time chosen
 * with a count, or None.
 */
package backlog.domain.model.space

import java.time.ZonedDateTime

import scala.concurrent.Future

import backlog.support.IOContext

trait LoginHistoryRepository {
  def optOldestLoginHistoryUpdatedOfUser(userId: UserId, count: Int)(implicit io: IOContext): Future[Option[ZonedDateTime]]
  def countOfUser(userId: UserId)(implicit io: IOContext): Future[Int]
  def add(loginHistory: LoginHistory)(implicit io: IOContext): Future[LoginHistory]
  def removeOlderThanUpdatedByUser(userId: UserId, date: ZonedDateTime)(implicit io: IOContext): Future[Unit]
}
