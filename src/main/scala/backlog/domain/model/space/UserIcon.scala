package backlog.domain.model.space

import java.time.ZonedDateTime

import backlog.domain.model.time.Now

/** Where a user's icon is stored (directory + file name) and its size in pixels. */
case class UserIcon(userId: UserId,
                    directory: String,
                    fileName: String,
                    width: Option[Int],
                    height: Option[Int],
                    createdUserId: Option[UserId],
                    created: ZonedDateTime,
                    updatedUserId: Option[UserId],
                    updated: ZonedDateTime) {

  /** This icon moved to a newly stored file, updated now. */
  def updateFileData(directory: String, fileName: String, width: Option[Int], height: Option[Int]): UserIcon =
    copy(directory = directory, fileName = fileName, width = width, height = height, updated = Now.zonedDateTime)
}

object UserIcon {

  /** A new icon record of the user, created now. */
  def create(userId: UserId, directory: String, fileName: String, width: Option[Int], height: Option[Int]): UserIcon = {
    val now = Now.zonedDateTime
    UserIcon(userId, directory, fileName, width, height, None, now, None, now)
  }
}
