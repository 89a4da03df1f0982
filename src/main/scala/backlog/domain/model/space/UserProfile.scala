package backlog.domain.model.space

import java.time.ZonedDateTime

import backlog.domain.model.time.Now

/** `urls` holds the user's web addresses, one per line. */
case class UserProfile(userId: UserId,
                       sex: Option[Boolean],
                       location: Option[String],
                       biography: Option[String],
                       urls: Option[String],
                       createdUserId: Option[UserId],
                       created: ZonedDateTime,
                       updatedUserId: Option[UserId],
                       updated: ZonedDateTime) {

  /** The non-blank lines of `urls`, trimmed. */
  def urlList: List[String] =
    urls.toList.flatMap(_.split("\r\n|\r|\n").toList).map(_.trim).filter(_.nonEmpty)
}

object UserProfile {

  /** The profile of a user who has filled nothing in. */
  def empty(userId: UserId): UserProfile = {
    val now = Now.zonedDateTime
    UserProfile(userId, None, None, None, None, None, now, None, now)
  }
}
