/*
 * Maps rows of the issue_type table to and from the IssueType domain model using ScalikeJDBC. A
 * flat record case class holds raw column values, its companion builds a record from a result set,
 * and two converters wrap or unwrap the typed ids in each direction. Persistence code therefore
 * goes from row to record to entity, and back again for writes.
 */
package backlog
package port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.project.{IssueType, IssueTypeId, ProjectId}
import backlog.domain.model.space.UserId
import scalikejdbc._
import scalikejdbc.jsr310._

/**
 * Columns that may be NULL (display order and both user ids) are Options that default to None, and
 * all ids are plain Ints at this layer.
 */
case class IssueTypeRecord(id: Int,
                           projectId: Int,
                           name: String,
                           displayOrder: Option[Int] = None,
                           color: String,
                           createdUserId: Option[Int] = None,
                           created: ZonedDateTime,
                           updatedUserId: Option[Int] = None,
                           updated: ZonedDateTime)

object IssueTypeRecord extends SQLSyntaxSupport[IssueTypeRecord] {

  override val tableName = "issue_type"

  /**
   * Listing the columns explicitly stops ScalikeJDBC from loading them from database metadata.
   */
  override val columns = Seq("ID",
                             "PROJECT_ID",
                             "NAME",
                             "DISPLAY_ORDER",
                             "COLOR",
                             "CREATED_USER_ID",
                             "CREATED",
                             "UPDATED_USER_ID",
                             "UPDATED")

  /**
   * Overload that takes the alias's syntax provider and passes its resultName on, so both entry
   * points share one mapping.
   */
  def apply(w: SyntaxProvider[IssueTypeRecord])(rs: WrappedResultSet): IssueTypeRecord =
    apply(w.resultName)(rs)

  /**
   * Reads each column through the aliased result name. Nullable columns use intOpt, so SQL NULL
   * becomes None rather than 0.
   */
  def apply(it: ResultName[IssueTypeRecord])(rs: WrappedResultSet): IssueTypeRecord =
    new IssueTypeRecord(
      id = rs.int(it.id),
      projectId = rs.int(it.projectId),
      name = rs.string(it.name),
      displayOrder = rs.intOpt(it.displayOrder),
      color = rs.string(it.color),
      createdUserId = rs.intOpt(it.createdUserId),
      created = rs.zonedDateTime(it.created),
      updatedUserId = rs.intOpt(it.updatedUserId),
      updated = rs.zonedDateTime(it.updated)
    )

  /**
   * Wraps the raw ints in IssueTypeId, ProjectId and UserId, and an absent user id stays None.
   */
  def toIssueType(record: IssueTypeRecord): IssueType =
    IssueType(
      id = IssueTypeId(record.id),
      projectId = ProjectId(record.projectId),
      name = record.name,
      displayOrder = record.displayOrder,
      color = record.color,
      createdUserId = record.createdUserId.map(UserId(_)),
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId(_)),
      updated = record.updated
    )

  /**
   * Inverse of toIssueType: it unwraps .value from each id, so a round trip keeps every field
   * unchanged.
   */
  def toRecord(entity: IssueType): IssueTypeRecord =
    IssueTypeRecord(
      id = entity.id.value,
      projectId = entity.projectId.value,
      name = entity.name,
      displayOrder = entity.displayOrder,
      color = entity.color,
      createdUserId = entity.createdUserId.map(_.value),
      created = entity.created,
      updatedUserId = entity.updatedUserId.map(_.value),
      updated = entity.updated
    )

}
