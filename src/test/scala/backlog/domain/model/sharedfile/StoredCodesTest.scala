package backlog.domain.model.sharedfile

import backlog.domain.model.git.GitType
import backlog.domain.model.pullrequest.PullRequestStatus
import backlog.domain.model.subversion.SubversionType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The enums are stored as their ids; the records read them back through apply. */
class StoredCodesTest {

  @Test
  def everyStoredIdReadsBackAsTheSameValue(): Unit = {
    SharedFileType.all.foreach(t => assertEquals(t, SharedFileType(t.id)))
    PullRequestStatus.all.foreach(s => assertEquals(s, PullRequestStatus(s.id)))
    GitType.all.foreach(t => assertEquals(t, GitType(t.id)))
    SubversionType.all.foreach(t => assertEquals(t, SubversionType(t.id)))
    assertThrows(classOf[IllegalArgumentException], new org.junit.jupiter.api.function.Executable {
      def execute(): Unit = PullRequestStatus(99)
    })
  }

  @Test
  def filesAreType2AsTheFileQueriesExpect(): Unit = {
    // SharedFileDao keeps only rows of TYPE 2 for the recently-updated and search lists of files
    assertEquals(2, SharedFileType.File.id)
    assertEquals("file", SharedFileType.File.name)
    assertEquals("directory", SharedFileType(1).name)
  }
}
