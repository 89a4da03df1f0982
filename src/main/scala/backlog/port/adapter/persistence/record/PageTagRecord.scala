/*
 * Maps page_tag rows to PageTagRecord values and those to domain Tag values. A query passes its
 * SyntaxProvider or ResultName to apply, which reads each column by its alias, and toTag keeps
 * only id and name.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.wiki.{ Tag, TagId }
import scalikejdbc._
import scalikejdbc.jsr310._

object PageTagRecord extends SQLSyntaxSupport[PageTagRecord] {

  override val tableName = "page_tag"

  /**
   * Listing the columns here lets scalikejdbc build its SQL syntax without reading table metadata.
   */
  override val columns = Seq("ID", "PROJECT_ID", "NAME",
    "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  def apply(w: SyntaxProvider[PageTagRecord])(rs: WrappedResultSet): PageTagRecord = apply(w.resultName)(rs)
  /**
   * intOpt turns a NULL user id into None, while the other columns are read as required values.
   */
  def apply(pt: ResultName[PageTagRecord])(rs: WrappedResultSet): PageTagRecord = new PageTagRecord(
    id = rs.int(pt.id),
    projectId = rs.int(pt.projectId),
    name = rs.string(pt.name),
    createdUserId = rs.intOpt(pt.createdUserId),
    created = rs.zonedDateTime(pt.created),
    updatedUserId = rs.intOpt(pt.updatedUserId),
    updated = rs.zonedDateTime(pt.updated)
  )

  def toTag(record: PageTagRecord): Tag = new Tag(
    id = TagId(record.id),
    name = record.name
  )

}

case class PageTagRecord(
  id: Int,
  projectId: Int,
  name: String,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
)
