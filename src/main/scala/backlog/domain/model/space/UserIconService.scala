package backlog.domain.model.space

import javax.inject.Inject

import scala.concurrent.Future

import backlog.support.{ IOContext, ImageResource }

/**
 * Finds user icon images for callers that only have the user's stored icon path.
 */
class UserIconService @Inject() (userIconResourceRepository: UserIconResourceRepository) {

  /** The image of the stored icon path `icon` in the given size. */
  def iconOfPath(spaceId: SpaceId, icon: String, iconSize: UserIconSize)(implicit io: IOContext): Future[ImageResource] =
    userIconResourceRepository.iconOfPath(spaceId, icon, iconSize)
}
