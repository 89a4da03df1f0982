/*
 * Checks that ActivityType codes 1 to 26 read back as the same objects through apply, that code 14
 * is IssueMultiUpdated, and that code 0 throws IllegalArgumentException.
 */
package backlog.domain.model.activity

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ActivityTypeTest {

  @Test
  def everyTypeIsFoundAgainFromItsStoredCode(): Unit = {
    assertEquals((1 to 26).toList, ActivityType.all.map(_.value))
    ActivityType.all.foreach(t => assertSame(t, ActivityType(t.value)))
    assertSame(ActivityType.IssueMultiUpdated, ActivityType(14))
  }

  @Test
  def unknownCodeIsRejected(): Unit = {
    assertThrows(classOf[IllegalArgumentException], new org.junit.jupiter.api.function.Executable {
      def execute(): Unit = ActivityType(0)
    })
  }
}
