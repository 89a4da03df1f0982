/*
 * Runs the webhook repositories against the test database. Webhooks are added through a helper and
 * then read back by project and id, filtered by activity type, updated and removed. One execution
 * history is stored, and its raw row is checked through the DAO. Project ids come from unique(),
 * so rows left by other tests do not disturb the set comparisons.
 */
package backlog.port.adapter.persistence

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

import backlog.TestServers
import backlog.TestServers.{ await, io, unique, missing }
import backlog.domain.model.activity.ActivityType
import backlog.domain.model.job.JobQueueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.webhook._
import backlog.port.adapter.persistence.mysql.WebhookExecutionHistoryDao
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Webhooks of projects, chosen by the activity types they listen to, and the record of their calls. */
class WebhookRepositoriesOnDBTest {

  private val webhooks = TestServers.instance[WebhookRepositoryOnDB]
  /**
   * The timestamp is cut to whole seconds, so equality checks on webhooks read back from the
   * database do not hinge on sub-second precision.
   */
  private val now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS)
  /**
   * When the all flag is set, the hook is meant to fire for every activity type; otherwise only
   * the listed events match. The webhook returned by add carries the stored id in place of 0.
   */
  private def hook(project: ProjectId, all: Boolean, events: ActivityType*) = await(webhooks.add(
    Webhook(WebhookId(0), project, s"hook-$all", "calls", "http://127.0.0.1/hook", all, events.toList, 1, None, now, None, now)))

  @Test def webhooksAreChosenByActivityTypeUpdatedAndRemoved(): Unit = {
    val project = ProjectId(unique())
    val all = hook(project, true)
    val issues = hook(project, false, ActivityType.IssueCreated, ActivityType.IssueCommented)
    val none = hook(project, false)
    // This hook belongs to a different project, so none of the lookups below may return it.
    hook(ProjectId(unique()), true)
    assertEquals(issues, await(webhooks.webhookOfId(project, issues.id)))
    // A lookup is scoped by project as well as id, so the right id under a foreign project finds
    // nothing.
    assertTrue(missing(webhooks.webhookOfId(ProjectId(unique()), issues.id)))
    assertEquals(Set(all, issues, none), await(webhooks.allWebhookOfProject(project)).toSet)
    // IssueCommented matches the all hook and the hook that lists it. The hook with no events and
    // the all flag false matches nothing.
    assertEquals(Set(all.id, issues.id), await(webhooks.allWebhookOfProject(project, ActivityType.IssueCommented)).map(_.id).toSet)
    // No hook lists WikiCreated, so only the all hook is left.
    assertEquals(List(all.id), await(webhooks.allWebhookOfProject(project, ActivityType.WikiCreated)).map(_.id))

    // The formerly empty hook now listens to WikiCreated, so the same query returns two hooks.
    await(webhooks.update(none.copy(events = List(ActivityType.WikiCreated), hookUrl = "http://127.0.0.1/wiki")))
    assertEquals(Set(all.id, none.id), await(webhooks.allWebhookOfProject(project, ActivityType.WikiCreated)).map(_.id).toSet)
    await(webhooks.remove(all.id))
    assertEquals(Set(issues.id, none.id), await(webhooks.allWebhookOfProject(project)).map(_.id).toSet)
  }

  @Test def executionIsRecorded(): Unit = {
    val history = WebhookExecutionHistory(WebhookExecutionHistoryId(0), JobQueueId(unique()), ProjectId(unique()), Some(WebhookId(3)),
      "hook", "http://127.0.0.1/hook", ActivityType.FileAdded, Some("{}"), Some(200), None, now, None, now)
    val added = await(TestServers.instance[WebhookExecutionHistoryRepositoryOnDB].add(history))
    // The row is read through the DAO to check the stored columns: the optional webhook id unwraps
    // to its number, and the activity type is stored as its value.
    val row = WebhookExecutionHistoryDao.find(added.id.value).get
    assertEquals((history.jobQueueId.value, Some(3), ActivityType.FileAdded.value, Some(200)), (row.jobQueueId, row.webhookId, row.event, row.statusCode))
  }
}
