/*
 * Serves a project's icon from local storage as a file name, an opened stream and a last-modified
 * time, running on the contexts.localFileOperations pool. An icon value starting with
 * "project_icons/" is looked up as a configuration resource under "public/images/". Any other
 * non-empty value is found by scanning the space's icon directory for a file named after the
 * project id. A missing icon or no match fails the Future with NoSuchElementException.
 */
package backlog.port.adapter.persistence

import java.io.{File, FilenameFilter, InputStream}
import java.nio.file.Paths
import javax.inject.Inject

import scala.concurrent.Future

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.project.{Project, ProjectIconRepository}
import backlog.domain.model.space.SpaceLogoRepository
import backlog.support.{Contexts, ImageResource, LocalImageResource}

class ProjectIconRepositoryOnLocalFile @Inject()(
  contexts: Contexts,
  configuration: BacklogConfiguration,
  spaceLogoRepository: SpaceLogoRepository
) extends ProjectIconRepository {

  val defaultIconUrl = "project_icons/"
  val defaultIconDir = "public/images/"
  val defaultIcon    = "images/common/logo_mark.png"

  /**
   * The stream is opened here and handed back open, so the caller must close it. The modification
   * time comes from a second connection.
   */
  override def iconOfProject(project: Project): Future[(String, InputStream, Long)] = Future {
    projectImage(project) match {
      case None => throw new NoSuchElementException(s"No such icon. (project.id:${project.id})")
      case Some(resource: LocalImageResource) => {
        val url = resource.url
        (Paths.get(url.getPath).getFileName.toString, url.openStream(), url.openConnection().getLastModified)
      }
      case _ => throw new NoSuchElementException(s"No such icon. (project.id:${project.id})")
    }
  }(contexts.localFileOperations)

  private def projectImage(project: Project): Option[ImageResource] = {
    project.icon match {
      case None => None
      // Example: icon "project_icons/a.png" resolves the resource
      // "public/images/project_icons/a.png".
      case Some(i) if i.startsWith(defaultIconUrl) => configuration.resource(s"$defaultIconDir$i").map { a =>
        LocalImageResource(a)
      }
      case Some(_) => originalProjectImage(project).map { a =>
        LocalImageResource(a.toURI.toURL)
      }
    }
  }

  private def originalProjectImage(project: Project): Option[File] = {
    val dir = projectIconDirectory(project)
    if (dir.exists) {
      for {
        // listFiles can return null, which Option turns into None. Names are lowercased first, so
        // for id 12 "12.PNG" matches but "123.png" does not.
        files <- Option(dir.listFiles(new FilenameFilter {
          override def accept(dir: File, name: String): Boolean = name.toLowerCase.startsWith(s"${project.id}.")
        }))
        // When several files match, the first one listFiles returns is used, and that order is not
        // specified.
        if files.nonEmpty
      } yield files(0)
    } else None
  }

  private def projectIconDirectory(project: Project): File = {
    val imageHome = configuration.imageHome
    val projectIconDir = configuration.projectIconDir
    // Resolves to imageHome/<spaceId>/<projectIconDir>.
    new File(new File(imageHome, project.spaceId.toString), projectIconDir)
  }
}
