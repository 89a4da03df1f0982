/*
 * Maps rows of the user_watch table to and from the domain UserWatch entity through ScalikeJDBC.
 * The companion object names the table and its columns so SQLSyntaxSupport can build aliased
 * column references. The apply overloads read one result row into a flat record of plain Int ids
 * and Option fields. toUserWatch wraps those ids in domain id types, and toRecord unwraps an
 * entity back into a record.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.domain.model.watch.{UserWatch, WatchId}
import scalikejdbc.jsr310._
import scalikejdbc.{ResultName, SQLSyntaxSupport, SyntaxProvider, WrappedResultSet}

/**
 * Flat row shape: every id is a plain Int, and each nullable column is an Option, so a missing
 * time, note or creator/updater id becomes None.
 */
case class UserWatchRecord(id: Int,
                           userId: Int,
                           projectId: Int,
                           typeId: Int,
                           issueId: Int,
                           lastNoticeCheckedTime: Option[ZonedDateTime],
                           lastCheckedTime: Option[ZonedDateTime],
                           note: Option[String],
                           createdUserId: Option[Int],
                           created: ZonedDateTime,
                           updatedUserId: Option[Int],
                           updated: ZonedDateTime)

object UserWatchRecord extends SQLSyntaxSupport[UserWatchRecord] {
  override val tableName = "user_watch"

  /**
   * Fields are matched to these columns by camelCase-to-snake_case conversion, for example
   * lastNoticeCheckedTime to LAST_NOTICE_CHECKED_TIME, so a renamed field must still match an
   * entry here.
   */
  override val columns = Seq("ID",
                             "USER_ID",
                             "PROJECT_ID",
                             "TYPE",
                             "ISSUE_ID",
                             "LAST_NOTICE_CHECKED_TIME",
                             "LAST_CHECKED_TIME",
                             "NOTE",
                             "CREATED_USER_ID",
                             "CREATED",
                             "UPDATED_USER_ID",
                             "UPDATED")

  // The column for typeId is named "type"
  override val nameConverters: Map[String, String] = Map("typeId" -> "type")

  /**
   * Delegates to the ResultName overload, so a caller can pass an alias such as syntax("w")
   * directly.
   */
  def apply(w: SyntaxProvider[UserWatchRecord])(rs: WrappedResultSet): UserWatchRecord =
    apply(w.resultName)(rs)

  /**
   * Each s.field(name) resolves to the aliased result column; Int and zonedDateTime reads expect
   * non-null values, while the Opt readers turn SQL NULL into None.
   */
  def apply(s: ResultName[UserWatchRecord])(rs: WrappedResultSet): UserWatchRecord =
    UserWatchRecord(
      id = rs.int(s.field("id")),
      userId = rs.int(s.field("userId")),
      projectId = rs.int(s.field("projectId")),
      typeId = rs.get[Int](s.field("typeId")),
      issueId = rs.int(s.field("issueId")),
      lastNoticeCheckedTime = rs.zonedDateTimeOpt(s.field("lastNoticeCheckedTime")),
      lastCheckedTime = rs.zonedDateTimeOpt(s.field("lastCheckedTime")),
      note = rs.stringOpt(s.field("note")),
      createdUserId = rs.intOpt(s.field("createdUserId")),
      created = rs.zonedDateTime(s.field("created")),
      updatedUserId = rs.intOpt(s.field("updatedUserId")),
      updated = rs.zonedDateTime(s.field("updated"))
    )

  /**
   * Optional creator and updater ids are mapped inside the Option, so None stays None.
   */
  def toUserWatch(record: UserWatchRecord): UserWatch = new UserWatch(
    WatchId(record.id),
    UserId(record.userId),
    ProjectId(record.projectId),
    IssueId(record.issueId),
    record.lastNoticeCheckedTime,
    record.lastCheckedTime,
    record.note,
    record.createdUserId.map(UserId(_)),
    record.created,
    record.updatedUserId.map(UserId(_)),
    record.updated
  )

  /**
   * Inverse of toUserWatch: unwraps each id with .value, and takes typeId from the entity.
   */
  def toRecord(entity: UserWatch): UserWatchRecord = UserWatchRecord(
    entity.id.value,
    entity.userId.value,
    entity.projectId.value,
    entity.typeId.value,
    entity.issueId.value,
    entity.lastNoticeCheckedTime,
    entity.lastCheckedTime,
    entity.note,
    entity.createdUserId.map(_.value),
    entity.created,
    entity.updatedUserId.map(_.value),
    entity.updated
  )
}
