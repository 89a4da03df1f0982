/*
 * Converts rows of the max_issue_identity table to and from the MaxIssueIdentity domain object.
 * Rows are read through scalikejdbc's SQLSyntaxSupport into this flat record of raw ints, which is
 * then wrapped into domain types; domain objects are unwrapped back into records.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime
import scalikejdbc._
import scalikejdbc.jsr310._
import backlog.domain.model.issue.MaxIssueIdentity
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId

case class MaxIssueIdentityRecord(
      projectId: Int,
      maxKeyId: Int,
      createdUserId:Option[Int]=None,
      created: ZonedDateTime,
      updatedUserId: Option[Int]=None,
      updated: ZonedDateTime
)
object MaxIssueIdentityRecord extends SQLSyntaxSupport[MaxIssueIdentityRecord] {
  override val tableName = "max_issue_identity"
  override val columns = Seq("PROJECT_ID", "MAX_KEY_ID", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Delegates to the ResultName overload, so both query styles read the same columns.
   */
  def apply(mii: SyntaxProvider[MaxIssueIdentityRecord])(
      rs: WrappedResultSet): MaxIssueIdentityRecord =
    apply(mii.resultName)(rs)

  /**
   * The user id columns are read as Option, so a SQL NULL gives None.
   */
  def apply(mii: ResultName[MaxIssueIdentityRecord])(rs: WrappedResultSet): MaxIssueIdentityRecord =
    new MaxIssueIdentityRecord(
      projectId = rs.get(mii.projectId),
      maxKeyId = rs.get(mii.maxKeyId),
      createdUserId = rs.get(mii.createdUserId),
      created = rs.get(mii.created),
      updatedUserId = rs.get(mii.updatedUserId),
      updated = rs.get(mii.updated)
    )

  /**
   * Wraps raw ints in ProjectId and UserId; toRecord undoes this with .value, field by field.
   */
  def toMaxIssueIdentity(record: MaxIssueIdentityRecord): MaxIssueIdentity =
    MaxIssueIdentity(
      ProjectId(record.projectId),
      record.maxKeyId,
      record.createdUserId.map(UserId(_)),
      record.created,
      record.updatedUserId.map(UserId(_)),
      record.updated
    )

  def toRecord(entity: MaxIssueIdentity): MaxIssueIdentityRecord =
    MaxIssueIdentityRecord(
      entity.projectId.value,
      entity.maxKeyId,
      entity.createdUserId.map(_.value),
      entity.created,
      entity.updatedUserId.map(_.value),
      entity.updated
    )
}
