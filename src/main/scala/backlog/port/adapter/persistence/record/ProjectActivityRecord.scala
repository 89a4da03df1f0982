/*
 * Maps rows of the project_activity table to and from a flat record, and converts records to and
 * from the ProjectActivity domain entity. Rows are read by result name, so the SQL must select
 * columns through the same syntax provider. The entity's content goes through
 * ProjectActivityContentJson in both directions.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.activity.ProjectActivity
import backlog.port.adapter.persistence.json.ProjectActivityContentJson
import com.typesafe.scalalogging.LazyLogging
import scalikejdbc._, jsr310._

object ProjectActivityRecord extends SQLSyntaxSupport[ProjectActivityRecord] with LazyLogging {
  override val tableName: String = "project_activity"

  /**
   * Listing the columns here means the column set comes from this code rather than from table
   * metadata.
   */
  override val columns: Seq[String] = Seq(
    "ID",
    "PROJECT_ID",
    "TYPE",
    "CONTENT_JSON",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  // the activityType field is stored in the "type" column
  override val nameConverters: Map[String, String] = Map("activityType" -> "type")

  /**
   * Takes the alias's result names and passes them to the overload below.
   */
  def apply(w: SyntaxProvider[ProjectActivityRecord])(rs: WrappedResultSet): ProjectActivityRecord =
    apply(w.resultName)(rs)

  def apply(pa: ResultName[ProjectActivityRecord])(rs: WrappedResultSet): ProjectActivityRecord =
    new ProjectActivityRecord(
      id = rs.long(pa.id),
      projectId = rs.int(pa.projectId),
      activityType = rs.int(pa.activityType),
      contentJson = rs.stringOpt(pa.contentJson),
      createdUserId = rs.intOpt(pa.createdUserId),
      created = rs.zonedDateTime(pa.created),
      updatedUserId = rs.intOpt(pa.updatedUserId),
      updated = rs.zonedDateTime(pa.updated)
    )

  /**
   * Catching Throwable logs every failure, errors included, with the record id. It then rethrows
   * the same exception unchanged, so callers still see the original failure.
   */
  def toProjectActivity(record: ProjectActivityRecord): ProjectActivity =
    try ProjectActivityContentJson.read(record)
    catch {
      case ex: Throwable =>
        logger.error(s"ProjectActivity construction failure. (record.id: ${record.id})")
        throw ex
    }

  /**
   * The content is always written as Some JSON here, although a row that is read back may still
   * have no content.
   */
  def toRecord(entity: ProjectActivity): ProjectActivityRecord =
    new ProjectActivityRecord(
      id = entity.id.value,
      projectId = entity.projectId.value,
      activityType = entity.activityType.value,
      contentJson = Some(ProjectActivityContentJson.write(entity.content)),
      createdUserId = entity.createdUserId.map(_.value),
      created = entity.created,
      updatedUserId = entity.updatedUserId.map(_.value),
      updated = entity.updated
    )
}

/**
 * Fields that default to None stand for nullable columns.
 */
case class ProjectActivityRecord(
    id: Long,
    projectId: Int,
    activityType: Int,
    contentJson: Option[String] = None,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
)
