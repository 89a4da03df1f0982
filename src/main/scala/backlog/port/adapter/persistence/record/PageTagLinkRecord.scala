/*
 * Reads rows of the page_tag_link table, each linking a page to a tag with a display order, into a
 * record and then turns that record into the domain TagLink.
 */
package backlog.port.adapter.persistence.record

import backlog.domain.model.wiki._
import scalikejdbc._

object PageTagLinkRecord extends SQLSyntaxSupport[PageTagLinkRecord] {
  override val tableName = "page_tag_link"
  override val columns = Seq(
    "PAGE_ID", "PAGE_TAG_ID", "DISPLAY_ORDER"
  )

  /**
   * Delegates to the ResultName overload, so both overloads read the same aliased columns.
   */
  def apply(w: SyntaxProvider[PageTagLinkRecord])(rs: WrappedResultSet): PageTagLinkRecord = apply(w.resultName)(rs)
  def apply(ptl: ResultName[PageTagLinkRecord])(rs: WrappedResultSet): PageTagLinkRecord =
    PageTagLinkRecord(
      rs.int(ptl.field("pageId")),
      rs.int(ptl.field("pageTagId")),
      rs.int(ptl.field("displayOrder"))
    )

  def toTagLink(record: PageTagLinkRecord): TagLink =
    // Each row has an integer order, so it is always wrapped in Some.
    TagLink(WikiId(record.pageId), TagId(record.pageTagId), Some(record.displayOrder))
}

case class PageTagLinkRecord(
    pageId: Int,
    pageTagId: Int,
    displayOrder: Int
)
