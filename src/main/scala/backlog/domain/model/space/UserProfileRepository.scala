/*
 * Stores user profiles asynchronously under an implicit IOContext; the opt lookup yields an
 * Option, so a caller can fall back to UserProfile.empty.
 */
package backlog.domain.model.space

import scala.concurrent.Future

import backlog.support.IOContext

trait UserProfileRepository {
  def userProfileOfUser(id: UserId)(implicit io: IOContext): Future[UserProfile]
  def optUserProfileOfUser(id: UserId)(implicit io: IOContext): Future[Option[UserProfile]]
  def add(userProfile: UserProfile)(implicit io: IOContext): Future[UserProfile]
  def update(userProfile: UserProfile)(implicit io: IOContext): Future[UserProfile]
}
