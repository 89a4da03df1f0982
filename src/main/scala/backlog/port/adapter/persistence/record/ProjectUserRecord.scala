/*
 * Maps rows of the project_user table, read together with a joined user and its account row, into
 * ProjectUserRecord values, and converts those records to and from the domain ProjectUser. Reading
 * needs a query that selects the three aliases passed to apply. toProjectUser and toRecord then
 * translate between raw ints and optional flags on one side and the domain's id types and plain
 * boolean on the other.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc.jsr310._
import scalikejdbc._
import backlog.domain.model.project.{ ProjectId, ProjectUser, ProjectUserId }
import backlog.domain.model.space.UserId

case class ProjectUserRecord(
    projectId: Int,
    userId: Int,
    userRecord: UserRecord,
    projectLeader: Option[Boolean] = None,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
)

object ProjectUserRecord extends SQLSyntaxSupport[ProjectUserRecord] {

  override val tableName = "project_user"

  /**
   * Only the table's own columns are listed. userRecord has no column and is filled from the
   * joined user columns.
   */
  override val columns = Seq(
    "PROJECT_ID", "USER_ID", "PROJECT_LEADER", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED"
  )

  /**
   * Overload taking the syntax providers used in the query; it passes their result names on to the
   * reader below.
   */
  def apply(pu: SyntaxProvider[ProjectUserRecord], u: SyntaxProvider[UserRecord], na: SyntaxProvider[NulabAccountRecord])(rs: WrappedResultSet): ProjectUserRecord =
    apply(pu.resultName, u.resultName, na.resultName)(rs)

  /**
   * Every field is read through the aliased result names, so column lookups match only if the
   * query selected these same aliases.
   */
  def apply(pu: ResultName[ProjectUserRecord], u: ResultName[UserRecord], na: ResultName[NulabAccountRecord])(rs: WrappedResultSet): ProjectUserRecord = new ProjectUserRecord(
    projectId = rs.int(pu.field("projectId")),
    userId = rs.int(pu.field("userId")),
    userRecord = UserRecord(u, na)(rs),
    projectLeader = rs.booleanOpt(pu.field("projectLeader")),
    createdUserId = rs.intOpt(pu.field("createdUserId")),
    created = rs.zonedDateTime(pu.field("created")),
    updatedUserId = rs.intOpt(pu.field("updatedUserId")),
    updated = rs.zonedDateTime(pu.field("updated"))
  )

  /**
   * The id's user part comes from the joined userRecord.id, not from the userId column. A NULL
   * projectLeader becomes administrator false.
   */
  def toProjectUser(record: ProjectUserRecord): ProjectUser = new ProjectUser(
    id = ProjectUserId(ProjectId(record.projectId), UserId(record.userRecord.id)),
    projectId = ProjectId(record.projectId),
    user = UserRecord.toUser(record.userRecord),
    administrator = record.projectLeader.getOrElse(false),
    createdUserId = record.createdUserId.map(v => UserId(v)),
    created = record.created,
    updatedUserId = record.updatedUserId.map(v => UserId(v)),
    updated = record.updated
  )

  /**
   * projectLeader is always Some, so false is stored explicitly instead of NULL.
   */
  def toRecord(record: ProjectUser): ProjectUserRecord = ProjectUserRecord(
    projectId = record.projectId.value,
    userId = record.user.id.value,
    userRecord = UserRecord.toRecord(record.user),
    projectLeader = Some(record.administrator),
    createdUserId = record.createdUserId.map(_.value),
    created = record.created,
    updatedUserId = record.updatedUserId.map(_.value),
    updated = record.updated
  )

}
