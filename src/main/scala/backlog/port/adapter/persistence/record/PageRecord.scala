/*
 * Maps rows of the page table to PageRecord values with ScalikeJDBC and converts between those
 * records and the Wiki domain entity. Rows are read through the column aliases of a SyntaxProvider
 * or ResultName. toWiki wraps the plain ids in domain id types and attaches tags that the caller
 * supplies, because the record holds none. toRecord reverses this mapping and drops the tags.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime
import backlog.domain.model.project.ProjectId
import scalikejdbc._, jsr310._
import backlog.domain.model.wiki.{Tag, Wiki, WikiId}
import backlog.domain.model.space.{SpaceId, UserId}

case class PageRecord(
    id: Int,
    spaceId: Int,
    projectId: Int,
    name: String,
    content: Option[String] = None,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
)

object PageRecord extends SQLSyntaxSupport[PageRecord] {

  override val tableName  = "page"
  /**
   * Any change to the case class fields needs a matching change to this list.
   */
  override val columns    = Seq("ID", "SPACE_ID", "PROJECT_ID", "NAME", "CONTENT", "CREATED_USER_ID", "CREATED",
    "UPDATED_USER_ID", "UPDATED")

  /**
   * Takes the result-name aliases and delegates to the overload below, so both entry points share
   * one field mapping.
   */
  def apply(w: SyntaxProvider[PageRecord])(rs: WrappedResultSet): PageRecord = apply(w.resultName)(rs)

  /**
   * A SQL NULL in the content or user-id columns becomes None, while created and updated are read
   * as required values.
   */
  def apply(p: ResultName[PageRecord])(rs: WrappedResultSet): PageRecord =
    new PageRecord(
      rs.int(p.id),
      rs.int(p.spaceId),
      rs.int(p.projectId),
      rs.string(p.name),
      rs.stringOpt(p.content),
      rs.intOpt(p.createdUserId),
      rs.zonedDateTime(p.created),
      rs.intOpt(p.updatedUserId),
      rs.zonedDateTime(p.updated)
    )

  def toWiki(record: PageRecord, tags: List[Tag]): Wiki =
    new Wiki(
      WikiId(record.id),
      SpaceId(record.spaceId),
      ProjectId(record.projectId),
      record.name,
      tags,
      record.content,
      record.createdUserId.map(UserId(_)),
      record.created,
      record.updatedUserId.map(UserId(_)),
      record.updated
    )

  /**
   * Wiki tags are not copied, so saving this record alone does not persist them.
   */
  def toRecord(entity: Wiki): PageRecord =
    new PageRecord(
      entity.id.value,
      entity.spaceId.value,
      entity.projectId.value,
      entity.name,
      entity.content,
      entity.createdUserId.map(_.value),
      entity.created,
      entity.updatedUserId.map(_.value),
      entity.updated
    )
}
