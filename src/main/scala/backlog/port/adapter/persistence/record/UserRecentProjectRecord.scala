/*
 * Maps rows of the user_recent_project table to a flat record and turns that record into the
 * domain UserRecentProject. A query reads each row through one of the apply overloads, which look
 * up columns by their aliases. toUserRecentProject then wraps the raw ints in UserId and
 * ProjectId.
 */
package backlog
package port.adapter.persistence.record

import java.time.ZonedDateTime
import scalikejdbc._
import domain.model.project.{ProjectId, UserRecentProject}
import domain.model.space.UserId
import scalikejdbc.jsr310._

case class UserRecentProjectRecord(
  userId: Int,
  projectId: Int,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime)

object UserRecentProjectRecord extends SQLSyntaxSupport[UserRecentProjectRecord] {
  override val tableName = "user_recent_project"
  override val columns = Seq("USER_ID", "PROJECT_ID", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Delegates to the ResultName overload, so alias-based and provider-based reads share one column
   * mapping.
   */
  def apply(w: SyntaxProvider[UserRecentProjectRecord])(rs: WrappedResultSet): UserRecentProjectRecord = apply(w.resultName)(rs)
  /**
   * The creator and updater columns may be NULL, so intOpt yields None for them, while the
   * timestamps come back as ZonedDateTime through the jsr310 import.
   */
  def apply(p: ResultName[UserRecentProjectRecord])(rs: WrappedResultSet): UserRecentProjectRecord = new UserRecentProjectRecord(
    userId = rs.int(p.userId),
    projectId = rs.int(p.projectId),
    createdUserId = rs.intOpt(p.createdUserId),
    created = rs.zonedDateTime(p.created),
    updatedUserId = rs.intOpt(p.updatedUserId),
    updated = rs.zonedDateTime(p.updated)
  )

  /**
   * Absent user ids stay None; for example, createdUserId Some(5) becomes Some(UserId(5)).
   */
  def toUserRecentProject(record: UserRecentProjectRecord): UserRecentProject = new UserRecentProject(
    userId = UserId(record.userId),
    projectId = ProjectId(record.projectId),
    createdUserId = record.createdUserId map (UserId(_)),
    created = record.created,
    updatedUserId = record.updatedUserId map (UserId(_)),
    updated = record.updated
  )
}
