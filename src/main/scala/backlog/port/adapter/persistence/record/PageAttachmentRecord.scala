/*
 * Maps rows of the page_attachment table to and from the wiki attachment domain model using
 * ScalikeJDBC. Rows read through the apply mappers become records, which toWikiAttachment turns
 * into WikiAttachment values. toRecord goes the other way, taking the file bytes as a separate
 * argument because the entity carries no content.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.space.UserId
import backlog.domain.model.wiki.{ WikiAttachment, WikiAttachmentId, WikiId }
import scalikejdbc._
import scalikejdbc.jsr310._

object PageAttachmentRecord extends SQLSyntaxSupport[PageAttachmentRecord] {

  /**
   * Delegates to the ResultName overload, using the result names of the given table alias.
   */
  def apply(w: SyntaxProvider[PageAttachmentRecord])(rs: WrappedResultSet): PageAttachmentRecord = apply(w.resultName)(rs)

  /**
   * Reads every column except content, so records built here always have content None; nullable
   * user ids become None.
   */
  def apply(pa: ResultName[PageAttachmentRecord])(rs: WrappedResultSet): PageAttachmentRecord = new PageAttachmentRecord(
    id = rs.int(pa.field("id")),
    pageId = rs.int(pa.field("pageId")),
    name = rs.string(pa.field("name")),
    size = rs.int(pa.field("size")),
    createdUserId = rs.intOpt(pa.field("createdUserId")),
    created = rs.zonedDateTime(pa.field("created")),
    updatedUserId = rs.intOpt(pa.field("updatedUserId")),
    updated = rs.zonedDateTime(pa.field("updated"))
  )

  /**
   * Leaves out content and wraps raw ids in their domain value types.
   */
  def toWikiAttachment(record: PageAttachmentRecord): WikiAttachment = new WikiAttachment(
    WikiAttachmentId(record.id),
    WikiId(record.pageId),
    record.name,
    record.size,
    record.createdUserId.map(UserId(_)),
    record.created,
    record.updatedUserId.map(UserId(_)),
    record.updated
  )

  def toRecord(entity: WikiAttachment, content: Option[Array[Byte]]): PageAttachmentRecord = PageAttachmentRecord(
    id = entity.id.value,
    pageId = entity.wikiId.value,
    name = entity.name,
    size = entity.size,
    content = content,
    createdUserId = entity.createdUserId.map(_.value),
    created = entity.created,
    updatedUserId = entity.updatedUserId.map(_.value),
    updated = entity.updated
  )

  override val tableName: String = "page_attachment"

  /**
   * A fixed column list means SQLSyntaxSupport does not need to read table metadata; CONTENT is
   * listed even though the row mappers never read it.
   */
  override val columns: Seq[String] = Seq("ID", "PAGE_ID", "NAME", "SIZE", "CONTENT", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

}

case class PageAttachmentRecord(
    id: Int,
    pageId: Int,
    name: String,
    size: Int,
    content: Option[Array[Byte]] = None,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
)
