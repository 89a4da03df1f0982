/*
 * Maps rows of the page table, read without their content, to a flat record and then to a domain
 * Wiki. The companion reads each listed column through ScalikeJDBC result names, and toWiki wraps
 * the raw ids in domain id types and attaches tags the caller supplies.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime
import scalikejdbc._
import scalikejdbc.jsr310._
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.{ SpaceId, UserId }
import backlog.domain.model.wiki.{ Tag, Wiki, WikiId }

case class PageWithoutContentRecord(
    id: Int,
    spaceId: Int,
    projectId: Int,
    name: String,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
)

object PageWithoutContentRecord extends SQLSyntaxSupport[PageWithoutContentRecord] {
  override val tableName = "page"
  /**
   * Listing the columns explicitly means SQL built from this support selects only these eight.
   */
  override val columns = Seq("ID", "SPACE_ID", "PROJECT_ID", "NAME", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Delegates to the ResultName overload, so alias-based and result-name-based reads share one
   * mapping.
   */
  def apply(w: SyntaxProvider[PageWithoutContentRecord])(rs: WrappedResultSet): PageWithoutContentRecord = apply(w.resultName)(rs)
  /**
   * Only the two user ids use intOpt, so a NULL there becomes None while the other columns must be
   * present.
   */
  def apply(p: ResultName[PageWithoutContentRecord])(rs: WrappedResultSet): PageWithoutContentRecord = new PageWithoutContentRecord(
    id = rs.int(p.id),
    spaceId = rs.int(p.spaceId),
    projectId = rs.int(p.projectId),
    name = rs.string(p.name),
    createdUserId = rs.intOpt(p.createdUserId),
    created = rs.zonedDateTime(p.created),
    updatedUserId = rs.intOpt(p.updatedUserId),
    updated = rs.zonedDateTime(p.updated)
  )

  /**
   * Content is always None here, and tags come from the caller because the row holds none.
   */
  def toWiki(record: PageWithoutContentRecord, tags: List[Tag]): Wiki = {
    Wiki(
      id = WikiId(record.id),
      spaceId = SpaceId(record.spaceId),
      projectId = ProjectId(record.projectId),
      name = record.name,
      tags = tags,
      content = None,
      createdUserId = record.createdUserId.map(UserId(_)),
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId(_)),
      updated = record.updated
    )
  }
}
