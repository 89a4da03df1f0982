/*
 * Reads and writes webhook rows through scalikejdbc, and every method runs its SQL inside the
 * session that withDBSession opens for the given IOContext. The selects use the shared alias w and
 * map rows back through it, while insert, update and delete use the unaliased
 * WebhookRecord.column. find filters by projectId as well as id, but save and remove match on id
 * only.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.WebhookRecord
import backlog.support.IOContext
import scalikejdbc._

object WebhookDao extends DaoOnJDBC {
  /**
   * Rows are read back through w.resultName, so the alias given to the query and the one used by
   * the mapper must stay the same.
   */
  val w = WebhookRecord.syntax("w")

  def find(projectId: Int, id: Int)(implicit ctx: IOContext): Option[WebhookRecord] = withDBSession(ctx) { implicit session =>
    withSQL {
      // Both id and projectId must match, so an id that belongs to another project gives None;
      // single() throws if more than one row matches.
      select.from(WebhookRecord as w).where.eq(w.field("id"), id).and.eq(w.field("projectId"), projectId)
    }.map(WebhookRecord(w.resultName)).single().apply()
  }

  def findByProjectId(projectId: Int)(implicit ctx: IOContext): List[WebhookRecord] = withDBSession(ctx) { implicit session =>
    withSQL {
      // A project with no webhooks gives an empty list, and with no ORDER BY clause the row order
      // is whatever the database returns.
      select.from(WebhookRecord as w).where.eq(w.field("projectId"), projectId)
    }.map(WebhookRecord(w.resultName)).list().apply()
  }

  def create(projectId: Int, name: String, description: String, hookUrl: String, allEvent: Boolean, events: String,
             displayOrder: Int, createdUserId: Option[Int], created: ZonedDateTime, updatedUserId: Option[Int],
             updated: ZonedDateTime)(implicit ctx: IOContext): WebhookRecord = withDBSession(ctx) { implicit session =>
    val column = WebhookRecord.column
    val generatedKey = withSQL {
      insert.into(WebhookRecord).columns(
        column.field("projectId"),
        column.field("name"),
        column.field("description"),
        column.field("hookUrl"),
        column.field("allEvent"),
        column.field("events"),
        column.field("displayOrder"),
        column.field("createdUserId"),
        column.field("created"),
        column.field("updatedUserId"),
        column.field("updated")
      ).values(
        projectId,
        name,
        description,
        hookUrl,
        allEvent,
        events,
        displayOrder,
        createdUserId,
        created,
        updatedUserId,
        updated
      )
    }.updateAndReturnGeneratedKey().apply()

    // The result is built from the arguments rather than reread from the table, and toInt narrows
    // the key, so a key above Int.MaxValue would not fit.
    WebhookRecord(
      id = generatedKey.toInt,
      projectId = projectId,
      name = name,
      description = description,
      hookUrl = hookUrl,
      allEvent = allEvent,
      events = events,
      displayOrder = displayOrder,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated
    )
  }

  def save(record: WebhookRecord)(implicit io: IOContext): WebhookRecord = withDBSession(io) { implicit session =>
    val column = WebhookRecord.column
    withSQL {
      // created and createdUserId are left out of SET, so they keep their inserted values, and id
      // is written back with the same value the WHERE clause matches.
      update(WebhookRecord).set(
        column.field("id") -> record.id,
        column.field("projectId") -> record.projectId,
        column.field("name") -> record.name,
        column.field("description") -> record.description,
        column.field("hookUrl") -> record.hookUrl,
        column.field("allEvent") -> record.allEvent,
        column.field("events") -> record.events,
        column.field("displayOrder") -> record.displayOrder,
        column.field("updatedUserId") -> record.updatedUserId,
        // bind the timestamp as the instant it denotes
        column.field("updated").->(record.updated)(ParameterBinderFactory[ZonedDateTime] { v =>
          (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant))
        })
      ).where.eq(column.field("id"), record.id)
    }.update().apply()

    // The update count is discarded, so an id with no row changes nothing and the input record is
    // still returned as is.
    record
  }

  def remove(id: Int)(implicit ctx: IOContext): Unit = withDBSession(ctx) { implicit session =>
    val column = WebhookRecord.column
    withSQL {
      // Matches on id alone, with no projectId check, and an id with no row deletes nothing
      // without error.
      delete.from(WebhookRecord).where.eq(column.field("id"), id)
    }.update().apply()
  }

}
