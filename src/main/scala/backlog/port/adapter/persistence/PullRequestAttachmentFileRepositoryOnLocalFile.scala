/*
 * Stores pull request attachment bytes as local files under the configured root, nested by space,
 * project and repository. add writes the content on the localFileOperations context and returns
 * the generated file name. getInputStream opens the file named by the attachment's path, remove
 * deletes one file, and removeOfProject deletes a whole project subtree. Directories are created
 * only when add runs, so a read before any add fails with no such file.
 */
package backlog.port.adapter.persistence

import java.io.InputStream
import java.nio.file.{ Files, Path, Paths }

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.pullrequest.{ PullRequestAttachment, PullRequestAttachmentFileRepository }
import backlog.domain.model.space.SpaceId
import backlog.support.{ Contexts, Using }

import scala.concurrent.Future
import org.apache.commons.io.FileUtils
import javax.inject._

class PullRequestAttachmentFileRepositoryOnLocalFile @Inject()(contexts: Contexts, configuration: BacklogConfiguration)
  extends PullRequestAttachmentFileRepository with Using {

  val pullRequestAttachmentDir = configuration.pullRequestAttachmentDir

  /**
   * The path is built and checked on the calling thread. A missing attachment.path throws here
   * instead of failing the Future, while a missing file gives a failed Future.
   */
  override def getInputStream(attachment: PullRequestAttachment, spaceId: SpaceId, projectId: ProjectId, repositoryId: GitRepositoryId): Future[InputStream] = {
    val path: Path = getPullRequestAttachmentPath(attachment, spaceId, projectId, repositoryId)
    if (Files.exists(path)) Future.successful(Files.newInputStream(path))
    else Future.failed(new NoSuchElementException(s"No such file. (path:$path)"))
  }

  override def add(attachment: PullRequestAttachment, content: Array[Byte], spaceId: SpaceId, projectId: ProjectId, repositoryId: GitRepositoryId): Future[String] = {
    // Runs on the local-file context so that blocking I/O stays off the caller's threads.
    Future {
      val dir: Path = getPullRequestAttachmentDirPath(spaceId, projectId, repositoryId)
      ensureDir(dir)
      val path: String = createStoredName(attachment)
      val dest: Path = Paths.get(dir.toFile.getCanonicalPath, path)
      using(Files.newOutputStream(dest)) { out =>
        out.write(content)
      }
      // The returned value is the file's name within the repository directory, not the full path.
      path
    }(contexts.localFileOperations)
  }

  override def remove(attachment: PullRequestAttachment, spaceId: SpaceId, projectId: ProjectId, repositoryId: GitRepositoryId): Future[Unit] = {
    Future {
      val dir: Path = getPullRequestAttachmentDirPath(spaceId, projectId, repositoryId)
      // deleteIfExists makes removing an attachment that is not on disk a no-op.
      Files.deleteIfExists(Paths.get(dir.toFile.getCanonicalPath, createStoredName(attachment)))
      ()
    }(contexts.localFileOperations)
  }

  override def removeOfProject(spaceId: SpaceId, projectId: ProjectId): Future[Unit] = Future {
    val dir: Path = getPullRequestAttachmentDirPath(spaceId, projectId)
    // Removes the attachments of every repository in the project.
    FileUtils.deleteDirectory(dir.toFile)
  }(contexts.localFileOperations)

  private def ensureDir(path: Path): Unit = {
    if (!path.toFile.exists) {
      // createDirectories also creates any missing space and project levels.
      Files.createDirectories(path)
      ()
    }
  }

  private def getPullRequestAttachmentDirPath(spaceId: SpaceId, projectId: ProjectId, repositoryId: GitRepositoryId): Path =
    Paths.get(pullRequestAttachmentDir, spaceId.toString, projectId.toString, repositoryId.toString)

  private def getPullRequestAttachmentDirPath(spaceId: SpaceId, projectId: ProjectId): Path =
    Paths.get(pullRequestAttachmentDir, spaceId.toString, projectId.toString)

  private def getPullRequestAttachmentPath(attachment: PullRequestAttachment, spaceId: SpaceId, projectId: ProjectId, repositoryId: GitRepositoryId): Path =
    Paths.get(
      pullRequestAttachmentDir,
      spaceId.toString,
      projectId.toString,
      repositoryId.toString,
      attachment.path.getOrElse(throw new IllegalStateException("attachment.path is null"))
    )

}
