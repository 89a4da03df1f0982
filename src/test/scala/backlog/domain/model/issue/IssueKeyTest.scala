/*
 * Checks IssueKey parsing. extract gives Some for a project key, a dash and a number, and None for
 * any other text. Building from a single string throws IllegalArgumentException when no number
 * follows.
 */
package backlog.domain.model.issue

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class IssueKeyTest {

  @Test
  def readsProjectKeyAndNumber(): Unit = {
    assertEquals(Some(IssueKey("PROJ", 12)), IssueKey.extract("PROJ-12"))
    assertEquals(Some(IssueKey("MY_PROJ2", 1)), IssueKey.extract("MY_PROJ2-1"))
    // toString gives back the text the key was built from.
    assertEquals("PROJ-12", IssueKey("PROJ-12").toString)
  }

  @Test
  def textThatIsNotAKeyGivesNone(): Unit = {
    assertEquals(None, IssueKey.extract("12"))
    assertEquals(None, IssueKey.extract("PROJ-"))
    assertEquals(None, IssueKey.extract("-12"))
    assertEquals(None, IssueKey.extract("PROJ-12a"))
    // a number too large for Int is not a key either
    assertEquals(None, IssueKey.extract("PROJ-99999999999"))
    assertThrows(classOf[IllegalArgumentException], new org.junit.jupiter.api.function.Executable {
      def execute(): Unit = IssueKey("PROJ")
    })
  }
}
