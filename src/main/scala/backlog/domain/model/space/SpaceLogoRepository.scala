package backlog.domain.model.space

import java.io.InputStream

import scala.concurrent.Future

trait SpaceLogoRepository {
  /** The space's logo: file name, content and length in bytes. */
  def logoOfSpace(space: Space): Future[(String, InputStream, Long)]
}
