/*
 * Maps rows of the webhook table to WebhookRecord values and converts between those records and
 * the domain Webhook. On reads, a query row is read through a scalikejdbc result name into a
 * record, then toWebhook builds the domain object. On writes, toRecord goes the other way. The
 * events column holds activity type values as one comma-joined string, split on read and joined on
 * write.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc._
import scalikejdbc.jsr310._
import backlog.domain.model.activity.ActivityType
import backlog.domain.model.project.ProjectId
import backlog.domain.model.webhook.{ Webhook, WebhookId }
import backlog.domain.model.space.UserId

/**
 * The Option user ids carry nullable creator and updater columns.
 */
case class WebhookRecord(
  id: Int,
  projectId: Int,
  name: String,
  description: String,
  hookUrl: String,
  allEvent: Boolean,
  events: String,
  displayOrder: Int,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
)

object WebhookRecord extends SQLSyntaxSupport[WebhookRecord] {

  override val tableName = "webhook"

  /**
   * Listing the columns here means scalikejdbc does not load them from database metadata.
   */
  override val columns = Seq(
    "ID",
    "PROJECT_ID",
    "NAME",
    "DESCRIPTION",
    "HOOK_URL",
    "ALL_EVENT",
    "EVENTS",
    "DISPLAY_ORDER",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * Delegates to the ResultName overload, so both forms read the same column aliases.
   */
  def apply(w: SyntaxProvider[WebhookRecord])(rs: WrappedResultSet): WebhookRecord =
    apply(w.resultName)(rs)
  def apply(w: ResultName[WebhookRecord])(rs: WrappedResultSet): WebhookRecord = new WebhookRecord(
    rs.get(w.id),
    rs.get(w.projectId),
    rs.get(w.name),
    rs.get(w.description),
    rs.get(w.hookUrl),
    rs.get(w.allEvent),
    rs.get(w.events),
    rs.get(w.displayOrder),
    rs.get(w.createdUserId),
    rs.get(w.created),
    rs.get(w.updatedUserId),
    rs.get(w.updated)
  )

  def toWebhook(record: WebhookRecord): Webhook = {
    Webhook(
      id = WebhookId(record.id),
      projectId = ProjectId(record.projectId),
      name = record.name,
      description = record.description,
      hookUrl = record.hookUrl,
      allEvent = record.allEvent,
      // events are stored as a comma-separated list of activity type values
      events = (for {
        // Splitting an empty string yields one empty element, which the next line drops, so no
        // events come back; a non-numeric entry throws NumberFormatException.
        v <- record.events.split(",")
        if v.nonEmpty
      } yield v.toInt).map(ActivityType(_)),
      displayOrder = record.displayOrder,
      createdUserId = record.createdUserId.map(UserId(_)),
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId(_)),
      updated = record.updated
    )
  }

  /**
   * An empty events list joins to an empty string, which toWebhook reads back as empty; types with
   * values 1 and 14 give "1,14".
   */
  def toRecord(record: Webhook): WebhookRecord = {
    WebhookRecord(
      id = record.id.value,
      projectId = record.projectId.value,
      name = record.name,
      description = record.description,
      hookUrl = record.hookUrl,
      allEvent = record.allEvent,
      events = record.events.map(_.value).mkString(","),
      displayOrder = record.displayOrder,
      createdUserId = record.createdUserId.map(_.value),
      created = record.created,
      updatedUserId = record.updatedUserId.map(_.value),
      updated = record.updated
    )
  }
}
