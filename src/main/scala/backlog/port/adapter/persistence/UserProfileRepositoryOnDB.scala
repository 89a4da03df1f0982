/*
 * Loads and stores user profiles through UserProfileDao, running each call as a Future on
 * contexts.dbOperations. Reads convert records with toUserProfile, while writes either create a
 * record or save one built by toRecord.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import scala.concurrent._

import backlog.domain.model.space._
import backlog.support.{ Contexts, IOContext }

import mysql._

class UserProfileRepositoryOnDB @Inject() (contexts: Contexts) extends UserProfileRepository {
  import record.UserProfileRecord._

  /**
   * A missing record yields UserProfile.empty for the id, so absence is indistinguishable here;
   * optUserProfileOfUser returns None instead.
   */
  override def userProfileOfUser(id: UserId)(implicit io: IOContext): Future[UserProfile] = {
    Future {
      UserProfileDao.findByUserId(id.value).map(record => toUserProfile(record))
        .getOrElse(UserProfile.empty(id))
    }(contexts.dbOperations)
  }

  override def optUserProfileOfUser(id: UserId)(implicit io: IOContext): Future[Option[UserProfile]] = {
    Future {
      UserProfileDao.findByUserId(id.value).map(record => toUserProfile(record))
    }(contexts.dbOperations)
  }

  override def add(userProfile: UserProfile)(implicit io: IOContext): Future[UserProfile] = {
    Future {
      // Returns the profile converted from the record create hands back, not the argument itself.
      toUserProfile(
        UserProfileDao.create(
          userId = userProfile.userId.value,
          sex = userProfile.sex,
          location = userProfile.location,
          biography = userProfile.biography,
          urls = userProfile.urls,
          createdUserId = userProfile.createdUserId.map(_.value),
          created = userProfile.created,
          updatedUserId = userProfile.updatedUserId.map(_.value),
          updated = userProfile.updated
        )
      )
    }(contexts.dbOperations)
  }

  override def update(userProfile: UserProfile)(implicit io: IOContext): Future[UserProfile] = {
    Future {
      // The result of save is discarded and the input profile is returned unchanged.
      UserProfileDao.save(toRecord(userProfile))
      userProfile
    }(contexts.dbOperations)
  }
}
