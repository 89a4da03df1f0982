package backlog.domain.model.space

import scala.concurrent.Future

import backlog.support.LocalImageResource

trait UserIconRemoteRepository {
  /** Stores the three sizes of an icon remotely; gives the stored file name. */
  def store(spaceId: SpaceId,
            originalIconResource: LocalImageResource,
            largeIconResource: LocalImageResource,
            thumbnailIconResource: LocalImageResource): Future[String]
  def pathOfUserIconStoredDir(spaceId: SpaceId): String
}
