/*
 * Queueing through JobServiceOnDB stores a Waiting JobQueue entry with its JobContext. run(job)
 * then takes Waiting entries named job.name up to its permits, calls execute, and marks each
 * Success or Failure with its cause; it also fails Processing entries past the timeout. Work
 * happens off the test thread, so every check polls with eventually. TestJob names are unique, so
 * each test sees only its own entries, while application jobs share fixed names and are told apart
 * by a context parameter.
 */
package backlog.port.adapter.job

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentLinkedQueue

import backlog.TestServers
import backlog.TestServers.{ await, io, unique }
import backlog.application.job._
import backlog.domain.model.activity.{ ProjectActivityFileAdded, ProjectActivityFileContent, ProjectActivityId }
import backlog.domain.model.activity.ActivityType
import backlog.domain.model.issue.IssueId
import backlog.domain.model.job._
import backlog.domain.model.project.ProjectId
import backlog.domain.model.sharedfile.SharedFileId
import backlog.domain.model.space.SpaceId
import backlog.domain.model.webhook.{ Webhook, WebhookId }
import backlog.domain.model.wiki.{ JobPageUpdatedType, WikiId }
import backlog.port.adapter.persistence._
import backlog.port.adapter.persistence.mysql.IndexingJobQueueDao
import backlog.port.adapter.persistence.record.JobFailCauseRecord
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scalikejdbc._

import scala.collection.JavaConverters._
import scala.concurrent.Future

/** Jobs queued with their contexts, and the queued entries of a Job run by JobServiceOnDB.run. */
class JobServiceOnDBTest {

  private val service = TestServers.instance[JobServiceOnDB]
  private val queues = TestServers.instance[JobQueueRepositoryOnDB]
  private val contexts = TestServers.instance[JobContextRepositoryOnDB]
  private val now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS)

  /** A Job as the program's callers hand one to run: it keeps the contexts it ran with. */
  private class TestJob(val permits: Int, val processingTimeoutMillis: Long = 60000L)(
      result: JobContext => Future[Unit] = _ => Future.successful(())) extends Job {
    val name = s"TestJob-${unique()}"
    /**
     * The queue is concurrent because execute runs on the service's threads, not the test's.
     */
    val ran = new ConcurrentLinkedQueue[JobContext]
    /**
     * The context is kept before result runs, so failing runs are recorded too.
     */
    override def execute(context: JobContext): Future[Unit] = { ran.add(context); result(context) }
  }

  /**
   * Re-reads value every 100 ms for up to 15 s, and fails with the last value read if done never
   * held.
   */
  private def eventually[A](value: => A)(done: A => Boolean): A = {
    val end = System.currentTimeMillis + 15000
    var v = value
    while (!done(v) && System.currentTimeMillis < end) { Thread.sleep(100); v = value }
    assertTrue(done(v), s"not reached: $v")
    v
  }
  private def entries(name: String, status: JobQueueStatus) =
    await(queues.allJobQueueOfNameAndStatus(name, status, 1000, false))
  /**
   * Returns the first of the four statuses whose entries include q, or None.
   */
  private def statusOf(job: Job, q: JobQueue): Option[JobQueueStatus] =
    List(JobQueueStatus.Waiting, JobQueueStatus.Processing, JobQueueStatus.Success, JobQueueStatus.Failure)
      .find(s => entries(job.name, s).exists(_.id == q.id))
  /**
   * Stores an entry directly, without queueJob; the returned JobQueue carries the stored id that
   * the tests compare.
   */
  private def entry(name: String, status: JobQueueStatus, started: Option[ZonedDateTime], updated: ZonedDateTime) =
    await(queues.add(JobQueue(JobQueueId(0), name, status, started, None, None, updated, None, updated)))
  /**
   * Reads the cause texts stored for q by SQL, dropping rows with no cause.
   */
  private def causes(q: JobQueue): List[String] = {
    val f = JobFailCauseRecord.syntax("f")
    DB.readOnly { implicit s =>
      withSQL(select.from(JobFailCauseRecord as f).where.eq(f.field("jobQueueId"), q.id.value))
        .map(JobFailCauseRecord(f.resultName)).list.apply().flatMap(_.cause)
    }
  }
  /** The entries of name queued in a context whose param is value, marked done afterwards so no runner takes them. */
  private def queued(name: String, param: String, value: String, expected: Int): List[JobContext] = {
    // Filtering on the parameter ignores entries that other tests queued under the same job name.
    val mine = eventually(entries(name, JobQueueStatus.Waiting).map(q => (q, await(contexts.jobContextOfJobQueue(q.id))))
      .filter(_._2.parameters.get(param).contains(value)))(_.length >= expected)
    mine.foreach { case (q, _) => await(queues.update(q.succeed)) }
    mine.map(_._2)
  }

  @Test def queuedJobIsRunWithItsContextByTheJobHandedToRun(): Unit = {
    val job = new TestJob(permits = 2)()
    service.queueJob(job.name, JobContext(JobQueueId(0), Map("a" -> "1"), Map("b" -> Array[Byte](1, 2))))
    val q = eventually(entries(job.name, JobQueueStatus.Waiting))(_.nonEmpty).head
    val stored = await(contexts.jobContextOfJobQueue(q.id))
    // The blob is compared as a List, since arrays compare by reference.
    assertEquals((Map("a" -> "1"), List[Byte](1, 2)), (stored.parameters, stored.blobParameters("b").toList))

    service.run(job)
    val done = eventually(entries(job.name, JobQueueStatus.Success))(_.nonEmpty).head
    assertEquals(q.id, done.id)
    assertTrue(done.started.isDefined && done.finished.isDefined)
    // execute ran once, with the stored entry's id and parameters.
    assertEquals(List((q.id, Map("a" -> "1"))), job.ran.asScala.toList.map(c => (c.jobQueueId, c.parameters)))
  }

  @Test def runTakesTheOldestWaitingEntriesThatThePermitsAllow(): Unit = {
    val job = new TestJob(permits = 2)()
    // The entries were created 3, 2 and 1 minutes ago; with 2 permits, the two oldest run and the
    // newest keeps waiting.
    val Seq(oldest, older, newest) = Seq(3, 2, 1).map(m => entry(job.name, JobQueueStatus.Waiting, None, now.minusMinutes(m)))
    service.run(job)
    assertEquals(Set(oldest.id, older.id), eventually(entries(job.name, JobQueueStatus.Success))(_.length >= 2).map(_.id).toSet)
    assertEquals(Some(JobQueueStatus.Waiting), statusOf(job, newest))
  }

  @Test def failingJobIsRecordedWithItsCause(): Unit = {
    val message = s"broken-${unique()}"
    // The execution fails with a unique message, so its cause can be found.
    val job = new TestJob(permits = 1)(_ => Future.failed(new IllegalStateException(message)))
    val q = entry(job.name, JobQueueStatus.Waiting, None, now)
    service.run(job)
    val failed = eventually(entries(job.name, JobQueueStatus.Failure))(_.nonEmpty).head
    assertEquals(q.id, failed.id)
    assertTrue(failed.finished.isDefined)
    assertTrue(eventually(causes(q))(_.nonEmpty).head.contains(message))
  }

  @Test def processingEntryPastItsTimeoutFailsAndAnotherKeepsProcessing(): Unit = {
    val job = new TestJob(permits = 2, processingTimeoutMillis = 60000L)()
    // stale started an hour ago against a 60 s timeout, while live started now.
    val stale = entry(job.name, JobQueueStatus.Processing, Some(now.minusHours(1)), now.minusHours(1))
    val live = entry(job.name, JobQueueStatus.Processing, Some(now), now)
    val waiting = entry(job.name, JobQueueStatus.Waiting, None, now)
    service.run(job)
    assertEquals(List(stale.id), eventually(entries(job.name, JobQueueStatus.Failure))(_.nonEmpty).map(_.id))
    assertTrue(eventually(causes(stale))(_.nonEmpty).head.contains(classOf[JobTimeoutException].getName))
    assertEquals(Some(JobQueueStatus.Processing), statusOf(job, live))
    // the permit that the stale entry held goes to the waiting one in the same run
    assertEquals(List(waiting.id), eventually(entries(job.name, JobQueueStatus.Success))(_.nonEmpty).map(_.id))
    // Neither Processing entry was executed; only the waiting one ran.
    assertEquals(List(waiting.id), job.ran.asScala.toList.map(_.jobQueueId))
  }

  @Test def expiredEntriesOfAStatusAreRemoved(): Unit = {
    val name = s"TestJob-${unique()}"
    val old = now.withYear(1999)
    entry(name, JobQueueStatus.Success, None, old)
    val kept = Seq(entry(name, JobQueueStatus.Success, None, old.plusYears(2)), entry(name, JobQueueStatus.Failure, None, old))
    // Removes only Success entries updated before old plus one year: the 1999 Success entry goes,
    // while the 2001 one and the 1999 Failure stay.
    await(queues.removeExpiredJobQueues(JobQueueStatus.Success, old.plusYears(1)))
    assertEquals(kept.map(_.id).toSet, (entries(name, JobQueueStatus.Success) ++ entries(name, JobQueueStatus.Failure)).map(_.id).toSet)
    // The count still includes at least the two kept entries.
    assertTrue(await(queues.countAllJobQueues()) >= 2)
  }

  @Test def applicationJobsAreQueuedWithTheirContexts(): Unit = {
    val wiki = unique()
    service.queueIndexingPageJob(WikiId(wiki), JobPageUpdatedType.Updated)
    assertEquals(List(Map("wikiId" -> wiki.toString, "updatedType" -> "Updated")),
      queued(IndexingPageJob.name, IndexingPageJob.PARAM_WIKI_ID, wiki.toString, 1).map(_.parameters))

    val project = unique()
    // The queued context carries deleteKind DELETE_KIND_ISSUE.
    service.queueDeleteProjectJob(ProjectId(project))
    assertEquals(List(Some(DeleteProjectJob.DELETE_KIND_ISSUE)),
      queued(DeleteProjectJob.name, DeleteProjectJob.PARAM_PROJECT_ID, project.toString, 1).map(_.parameters.get("deleteKind")))

    val issue = unique()
    // One call queues two jobs: un-indexing with spaceId and issueId, and deleting the issue from
    // Solr.
    service.queueUnIndexingIssueJob(SpaceId(7), IssueId(issue))
    assertEquals(List(Some("7")), queued(UnIndexingIssueJob.name, "issueId", issue.toString, 1).map(_.parameters.get("spaceId")))
    assertEquals(1, queued(DeleteSolrIssueIndexJob.name, "issueId", issue.toString, 1).length)
  }

  @Test def issueIndexingIsQueuedOnceWhileAnEntryWaits(): Unit = {
    val issue = IssueId(unique())
    // Counts the Waiting indexing entries for this issue's id string.
    def waiting = IndexingJobQueueDao.count(JobQueueStatus.Waiting.id, issue.value.toString)
    service.queueIndexingIssueJob(issue)
    eventually(waiting)(_ == 1)
    assertTrue(await(TestServers.instance[IndexingJobQueueRepositoryOnDB].exists(JobQueueStatus.Waiting, issue)))
    // A second request while one entry waits adds none; the pause gives a late insert time to
    // show.
    service.queueIndexingIssueJob(issue)
    Thread.sleep(1000)
    assertEquals(1, waiting)
    // Once that entry is marked done, exists no longer finds a Waiting one.
    queued(IndexingIssueJob.name, IndexingIssueJob.PARAM_ISSUE_ID, issue.value.toString, 1)
    assertFalse(await(TestServers.instance[IndexingJobQueueRepositoryOnDB].exists(JobQueueStatus.Waiting, issue)))
  }

  @Test def webhookJobIsQueuedForEachWebhookOfTheActivity(): Unit = {
    val project = ProjectId(unique())
    val webhooks = TestServers.instance[WebhookRepositoryOnDB]
    // With all true, the hook takes every activity type; otherwise it takes only the events
    // listed.
    def hook(all: Boolean, events: ActivityType*) = await(webhooks.add(
      Webhook(WebhookId(0), project, "hook", "", "http://127.0.0.1/hook", all, events, 0, None, now, None, now)))
    // A FileAdded activity should reach the all-types hook and the FileAdded hook but not the
    // WikiCreated one, so two contexts are expected.
    val Seq(all, files, _) = Seq(hook(true), hook(false, ActivityType.FileAdded), hook(false, ActivityType.WikiCreated))
    val activity = ProjectActivityFileAdded(ProjectActivityId(unique()), project,
      ProjectActivityFileContent(SharedFileId(1), "/", "a.txt", 1L), None, now, None, now)
    service.queueRequestWebhookJob(List(activity))
    val contexts = queued(RequestWebhookJob.name, RequestWebhookJob.PARAM_PROJECT_ACTIVITY_ID, activity.id.value.toString, 2)
    assertEquals(Set(all.id, files.id).map(_.value.toString), contexts.map(_.parameters(RequestWebhookJob.PARAM_WEBHOOK_ID)).toSet)
  }
}
