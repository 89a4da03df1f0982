/*
 * Maps rows of the component table to ComponentRecord values and converts them to and from the
 * domain Category, so queries return records while repositories work with categories. Rows are
 * read through the apply overloads, which take an alias's result names, and toCategory and
 * toRecord wrap and unwrap the id types field by field.
 */
package backlog.port.adapter.persistence.record
import java.time.ZonedDateTime

import scalikejdbc._
import scalikejdbc.jsr310._

case class ComponentRecord(
  id: Int,
  name: String,
  projectId: Int,
  displayOrder: Option[Int] = None,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
)
object ComponentRecord extends SQLSyntaxSupport[ComponentRecord] {
  override val tableName = "component"
  /**
   * Listing the columns here keeps scalikejdbc from reading table metadata to learn them.
   */
  override val columns   = Seq("ID", "NAME", "PROJECT_ID", "DISPLAY_ORDER", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Uses the alias's result names, so columns are read under the alias-prefixed labels that the
   * alias's select produced.
   */
  def apply(w: SyntaxProvider[ComponentRecord])(rs: WrappedResultSet): ComponentRecord = apply(w.resultName)(rs)
  def apply(c: ResultName[ComponentRecord])(rs: WrappedResultSet): ComponentRecord =
    // Nullable columns use intOpt, so SQL NULL becomes None rather than zero.
    new ComponentRecord(
      id = rs.int(c.field("id")),
      name = rs.string(c.field("name")),
      projectId = rs.int(c.field("projectId")),
      displayOrder = rs.intOpt(c.field("displayOrder")),
      createdUserId = rs.intOpt(c.field("createdUserId")),
      created = rs.zonedDateTime(c.field("created")),
      updatedUserId = rs.intOpt(c.field("updatedUserId")),
      updated = rs.zonedDateTime(c.field("updated"))
    )

  import backlog.domain.model.project.{Category, CategoryId, ProjectId}
  import backlog.domain.model.space.UserId

  def toCategory(record: ComponentRecord): Category =
    Category(
      id = CategoryId(record.id),
      name = record.name,
      projectId = ProjectId(record.projectId),
      displayOrder = record.displayOrder,
      createdUserId = record.createdUserId.map(UserId(_)),
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId(_)),
      updated = record.updated
    )

  /**
   * Inverse of toCategory: toRecord(toCategory(r)) equals r.
   */
  def toRecord(entity: Category): ComponentRecord =
    ComponentRecord(
      id = entity.id.value,
      name = entity.name,
      projectId = entity.projectId.value,
      displayOrder = entity.displayOrder,
      createdUserId = entity.createdUserId.map(_.value),
      created = entity.created,
      updatedUserId = entity.updatedUserId.map(_.value),
      updated = entity.updated
    )
}
