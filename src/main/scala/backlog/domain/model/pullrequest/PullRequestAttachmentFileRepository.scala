package backlog.domain.model.pullrequest

import java.io.InputStream

import scala.concurrent.Future

import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.SpaceId

/** Stores the contents of pull request attachments, one place per space, project and repository. */
trait PullRequestAttachmentFileRepository {

  def getInputStream(attachment: PullRequestAttachment,
                     spaceId: SpaceId,
                     projectId: ProjectId,
                     repositoryId: GitRepositoryId): Future[InputStream]

  /** Stores the content and gives the stored name, to be kept in the attachment's `path`. */
  def add(attachment: PullRequestAttachment,
          content: Array[Byte],
          spaceId: SpaceId,
          projectId: ProjectId,
          repositoryId: GitRepositoryId): Future[String]

  def remove(attachment: PullRequestAttachment,
             spaceId: SpaceId,
             projectId: ProjectId,
             repositoryId: GitRepositoryId): Future[Unit]

  def removeOfProject(spaceId: SpaceId, projectId: ProjectId): Future[Unit]

  /**
   * The name a stored attachment gets inside its repository's place: built from the pull request id
   * and the attachment id only, so the same attachment always gives the same name, two attachments
   * never share one, and the user's file name never reaches a path.
   */
  def createStoredName(attachment: PullRequestAttachment): String =
    s"${attachment.pullRequestId.value}_${attachment.id.value}"
}
