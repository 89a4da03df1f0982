/*
 * Maps rows of the user_recent_page table to a record and turns each record into the domain's
 * UserRecentWiki. Rows are read through scalikejdbc result names, and the conversion wraps each
 * raw id in its domain type.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc._
import scalikejdbc.jsr310._
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.domain.model.wiki.{ UserRecentWiki, WikiId }

case class UserRecentPageRecord(userId: Int,
                        projectId: Int,
                        pageId: Int,
                        createdUserId: Option[Int] = None,
                        created: ZonedDateTime,
                        updatedUserId: Option[Int] = None,
                        updated: ZonedDateTime)

object UserRecentPageRecord extends SQLSyntaxSupport[UserRecentPageRecord] {
  override val tableName = "user_recent_page"
  /**
   * Declaring the columns here means scalikejdbc does not need to read them from table metadata.
   */
  override val columns = Seq("USER_ID", "PROJECT_ID", "PAGE_ID", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")
  /**
   * Delegates to the ResultName overload, so both ways of reading share one field mapping.
   */
  def apply(w: SyntaxProvider[UserRecentPageRecord])(rs: WrappedResultSet): UserRecentPageRecord = apply(w.resultName)(rs)
  def apply(p: ResultName[UserRecentPageRecord])(rs: WrappedResultSet): UserRecentPageRecord =
    UserRecentPageRecord(
      rs.int(p.field("userId")),
      rs.int(p.field("projectId")),
      rs.int(p.field("pageId")),
      rs.intOpt(p.field("createdUserId")),
      rs.zonedDateTime(p.field("created")),
      rs.intOpt(p.field("updatedUserId")),
      rs.zonedDateTime(p.field("updated"))
    )

  /**
   * The page id becomes a WikiId, and None audit ids stay None.
   */
  def toUserRecentWiki(record: UserRecentPageRecord) =
    UserRecentWiki(
      UserId(record.userId),
      ProjectId(record.projectId),
      WikiId(record.pageId),
      record.createdUserId.map(UserId(_)),
      record.created,
      record.updatedUserId.map(UserId(_)),
      record.updated
    )
}
