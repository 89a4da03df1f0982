/*
 * Checks the attachment-file store of pull requests on the backend picked by the test parameter.
 * Three files are added and read back, then one is removed on its own, then all files of the
 * project are removed. Each attachment gets the path that add returns before it is read. Whether a
 * read works is what tells a stored file from a gone one.
 */
package backlog.port.adapter.persistence

import java.time.ZonedDateTime

import backlog.TestServers._
import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.pullrequest.{ PullRequestAttachment, PullRequestAttachmentFileRepository, PullRequestAttachmentId, PullRequestId }
import backlog.domain.model.space.SpaceId
import backlog.port.adapter.FileStores._
import org.apache.commons.io.IOUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

import scala.util.Try

/** Pull request attachment files on local files (false) and on S3 (true). */
class PullRequestAttachmentFileRepositoriesTest {

  @ParameterizedTest
  @ValueSource(booleans = Array(false, true))
  def storesReadsAndRemovesAttachmentFiles(s3: Boolean): Unit = {
    val repository = store[PullRequestAttachmentFileRepository](s3)
    val (spaceId, projectId) = (SpaceId(unique()), ProjectId(unique()))
    val now = ZonedDateTime.now()
    def attachment(id: Int) =
      PullRequestAttachment(PullRequestAttachmentId(id), PullRequestId(7), s"file$id.txt", 1, None, None, now, None, now)
    // two files of one pull request in one repository, one in another repository of the project
    val files = Seq((attachment(1), GitRepositoryId(1)), (attachment(2), GitRepositoryId(1)), (attachment(3), GitRepositoryId(2)))
    // The content written is the UTF-8 bytes of the file name, so a read gives back the name. The
    // path that add returns goes into the attachment's path field.
    val stored = files.map { case (a, repo) =>
      (a.copy(path = Some(await(repository.add(a, a.name.getBytes("UTF-8"), spaceId, projectId, repo)))), repo)
    }
    def read(file: (PullRequestAttachment, GitRepositoryId)) =
      IOUtils.toString(await(repository.getInputStream(file._1, spaceId, projectId, file._2)), "UTF-8")
    def gone(file: (PullRequestAttachment, GitRepositoryId)) =
      // True only when reading fails with NoSuchElementException; a read that works, or one that
      // fails another way, counts as still there.
      Try(read(file)).failed.toOption.exists(_.isInstanceOf[NoSuchElementException])

    assertEquals(Seq("file1.txt", "file2.txt", "file3.txt"), stored.map(read))
    await(repository.remove(stored(0)._1, spaceId, projectId, GitRepositoryId(1)))
    // Only file1 goes, although file2 shares its pull request and repository and file3 lies in
    // repository 2.
    assertEquals(Seq(true, false, false), stored.map(gone))
    await(repository.removeOfProject(spaceId, projectId))
    // removeOfProject takes the files of both repositories at once.
    assertTrue(stored.forall(gone))
  }
}
