package backlog.support

import java.net.URL

/**
 * Where an image can be read: a file of this application (local) or a remote one.
 */
sealed trait ImageResource {
  def url: URL
}

case class LocalImageResource(url: URL) extends ImageResource

case class RemoteImageResource(url: URL) extends ImageResource
