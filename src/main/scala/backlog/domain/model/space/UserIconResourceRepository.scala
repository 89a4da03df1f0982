/*
 * Declares where user icon images are read and stored. Images are read by user, by stored icon
 * path, or as a user's original, each in a UserIconSize. Storing an uploaded original file gives
 * its normal and large local variants.
 */
package backlog.domain.model.space

import java.io.File

import scala.concurrent.Future

import backlog.support.{ ImageResource, LocalImageResource }

trait UserIconResourceRepository {
  def iconOfUser(user: User, iconSize: UserIconSize): Future[ImageResource]
  def iconOfPath(spaceId: SpaceId, icon: String, iconSize: UserIconSize): Future[ImageResource]
  def originalIcon(spaceId: SpaceId, userId: UserId, iconSize: UserIconSize): Future[ImageResource]
  def storeOriginalIconFile(originalFile: File, originalFileName: String, spaceId: SpaceId, userId: UserId): Future[ImageResources[LocalImageResource]]
}
