package backlog.domain.model.project

import java.io.InputStream

import scala.concurrent.Future

trait ProjectIconRepository {
  /** The icon's file name, content and length. */
  def iconOfProject(project: Project): Future[(String, InputStream, Long)]
}
