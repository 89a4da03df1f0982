package backlog.domain.model.pullrequest

import java.io.InputStream
import java.time.ZonedDateTime

import scala.concurrent.Future

import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.SpaceId
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class PullRequestAttachmentFileRepositoryTest {

  private val repository = new PullRequestAttachmentFileRepository {
    def getInputStream(a: PullRequestAttachment, s: SpaceId, p: ProjectId, r: GitRepositoryId): Future[InputStream] = ???
    def add(a: PullRequestAttachment, c: Array[Byte], s: SpaceId, p: ProjectId, r: GitRepositoryId): Future[String] = ???
    def remove(a: PullRequestAttachment, s: SpaceId, p: ProjectId, r: GitRepositoryId): Future[Unit] = ???
    def removeOfProject(s: SpaceId, p: ProjectId): Future[Unit] = ???
  }

  private def attachment(pullRequestId: Int, id: Int, name: String) =
    PullRequestAttachment(PullRequestAttachmentId(id), PullRequestId(pullRequestId), name, 3, None, None,
      ZonedDateTime.now(), None, ZonedDateTime.now())

  @Test
  def theStoredNameIsStableUniquePerAttachmentAndFreeOfTheFileName(): Unit = {
    val a = attachment(7, 11, "../../etc/passwd")
    // remove and the S3 key rebuild the name from the attachment, so it must not change
    assertEquals(repository.createStoredName(a), repository.createStoredName(a.copy(path = Some("x"), size = 9)))

    // attachments of one repository share a directory: same file name, other attachment => other name
    val names = List(a, attachment(7, 12, a.name), attachment(8, 11, a.name)).map(repository.createStoredName)
    assertEquals(3, names.distinct.size)

    names.foreach { n =>
      assertFalse(n.contains("/") || n.contains("\\") || n.contains(".."), n)
    }
  }
}
