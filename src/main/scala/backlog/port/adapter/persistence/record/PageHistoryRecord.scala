/*
 * Converts rows of the page_history table to and from WikiHistory domain objects using
 * scalikejdbc. A query row is read into a PageHistoryRecord through a table alias, and
 * toWikiHistory then wraps the raw ints in typed ids. toRecord does the reverse for writes.
 * Nullable content and user ids stay Options at every step.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc.jsr310._
import scalikejdbc.{ ResultName, SQLSyntaxSupport, SyntaxProvider, WrappedResultSet }
import backlog.domain.model.space.UserId
import backlog.domain.model.wiki.{ WikiHistory, WikiHistoryId, WikiId }

object PageHistoryRecord extends SQLSyntaxSupport[PageHistoryRecord] {
  override val tableName: String = "page_history"
  /**
   * Each field read by apply must map to one of these column names.
   */
  override val columns: Seq[String] = Seq("ID", "PAGE_ID", "VERSION", "NAME", "CONTENT", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Takes the resultName from the alias, so callers can pass the same alias they used in the
   * select.
   */
  def apply(w: SyntaxProvider[PageHistoryRecord])(rs: WrappedResultSet): PageHistoryRecord = apply(w.resultName)(rs)
  def apply(ph: ResultName[PageHistoryRecord])(rs: WrappedResultSet): PageHistoryRecord =
    new PageHistoryRecord(
      id = rs.int(ph.id),
      pageId = rs.int(ph.pageId),
      version = rs.int(ph.version),
      name = rs.string(ph.name),
      content = rs.stringOpt(ph.content),
      createdUserId = rs.intOpt(ph.createdUserId),
      created = rs.zonedDateTime(ph.created),
      updatedUserId = rs.intOpt(ph.updatedUserId),
      updated = rs.zonedDateTime(ph.updated)
    )

  def toWikiHistory(record: PageHistoryRecord): WikiHistory =
    new WikiHistory(
      WikiHistoryId(record.id), WikiId(record.pageId), record.version, record.name, record.content,
      record.createdUserId.map(v => UserId(v)), record.created, record.updatedUserId.map(v => UserId(v)), record.updated
    )

  /**
   * Undoes toWikiHistory field by field, so a round trip keeps every value.
   */
  def toRecord(entity: WikiHistory): PageHistoryRecord =
    PageHistoryRecord(id = entity.id.value,
      pageId = entity.wikiId.value,
      version = entity.version,
      name = entity.name,
      content = entity.content,
      createdUserId = entity.createdUserId.map(_.value),
      created = entity.created,
      updatedUserId = entity.updatedUserId.map(_.value),
      updated = entity.updated)
}

/**
 * The None defaults let callers leave out the nullable columns.
 */
case class PageHistoryRecord(
    id: Int,
    pageId: Int,
    version: Int,
    name: String,
    content: Option[String] = None,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
)
