/*
 * Checks how JobQueue changes state. newJobQueue creates an entry as Waiting, with no start or
 * finish time. processing followed by start moves it to Processing with a start time, and succeed
 * or failed finishes it. It also checks when a processing entry counts as timed out.
 */
package backlog.domain.model.job

import java.time.ZonedDateTime

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class JobQueueTest {

  @Test
  def aNewEntryWaitsAndThenGoesThroughItsLifecycle(): Unit = {
    val queued = JobQueue.newJobQueue("IndexingIssueJob")
    assertEquals("IndexingIssueJob", queued.jobName)
    assertEquals(JobQueueStatus.Waiting, queued.status)
    assertEquals(None, queued.started)
    assertEquals(None, queued.finished)
    assertEquals(queued.created, queued.updated)

    val started = queued.processing.start
    assertEquals(JobQueueStatus.Processing, started.status)
    assertTrue(started.started.isDefined)
    assertEquals(None, started.finished)

    val succeeded = started.succeed
    assertEquals(JobQueueStatus.Success, succeeded.status)
    assertEquals(started.started, succeeded.started)
    assertTrue(succeeded.finished.isDefined)
    // Each step returns a new entry, so started can still be failed after succeeded was made from
    // it.
    assertEquals(JobQueueStatus.Failure, started.failed.status)

    // statuses are stored as their ids and must read back as the same status
    List(queued, started, succeeded, started.failed).map(_.status).foreach { s =>
      assertEquals(s, JobQueueStatus(s.id))
    }
  }

  @Test
  def onlyAProcessingEntryOlderThanTheTimeoutHasTimedOut(): Unit = {
    val twoSecondsAgo = ZonedDateTime.now().minusSeconds(2)
    val processing = JobQueue.newJobQueue("job").copy(
      status = JobQueueStatus.Processing, started = Some(twoSecondsAgo), updated = twoSecondsAgo)

    // The entry started two seconds ago, which is past a 1000 ms timeout but within 60000 ms.
    assertTrue(processing.isProcessingTimeout(1000L))
    assertFalse(processing.isProcessingTimeout(60000L))
    // taken for processing but not started yet: counted from when it was taken
    assertTrue(processing.copy(started = None).isProcessingTimeout(1000L))
    // waiting and finished entries never time out
    assertFalse(processing.copy(status = JobQueueStatus.Waiting).isProcessingTimeout(1000L))
    assertFalse(processing.succeed.isProcessingTimeout(0L))
  }
}
