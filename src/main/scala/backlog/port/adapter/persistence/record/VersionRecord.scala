/*
 * Converts rows of the version table to and from the domain Version entity with scalikejdbc. The
 * companion reads one result-set row into a VersionRecord through column aliases; toVersion then
 * builds the domain value, and toRecord goes the other way for writes. The REFERENCE_DATE column
 * carries the domain's releaseDueDate, and dates cross the boundary as midnight timestamps.
 */
package backlog.port.adapter.persistence.record

import java.time.{ LocalTime, ZonedDateTime, ZoneId }
import scalikejdbc._
import scalikejdbc.jsr310._
import backlog.domain.model.project.{ Version, VersionId, ProjectId }
import backlog.domain.model.space.UserId

object VersionRecord extends SQLSyntaxSupport[VersionRecord] {

  override val tableName = "version"

  override val columns = Seq(
    "ID",
    "NAME",
    "PROJECT_ID",
    "DESCRIPTION",
    "START_DATE",
    "REFERENCE_DATE",
    "DISPLAY_ORDER",
    "ARCHIVED",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * Delegates to the ResultName overload, so aliased and plain reads share one column mapping.
   */
  def apply(w: SyntaxProvider[VersionRecord])(rs: WrappedResultSet): VersionRecord =
    apply(w.resultName)(rs)

  def apply(v: ResultName[VersionRecord])(rs: WrappedResultSet): VersionRecord = new VersionRecord(
    id = rs.int(v.id),
    name = rs.string(v.name),
    projectId = rs.intOpt(v.projectId),
    description = rs.stringOpt(v.description),
    startDate = rs.zonedDateTimeOpt(v.startDate),
    referenceDate = rs.zonedDateTimeOpt(v.referenceDate),
    displayOrder = rs.intOpt(v.displayOrder),
    archived = rs.boolean(v.archived),
    createdUserId = rs.intOpt(v.createdUserId),
    created = rs.zonedDateTime(v.created),
    updatedUserId = rs.intOpt(v.updatedUserId),
    updated = rs.zonedDateTime(v.updated)
  )

  /**
   * Fails fast rather than returning a partial Version, because the domain value needs a project.
   */
  def toVersion(record: VersionRecord): Version = Version(
    id = VersionId(record.id),
    name = record.name,
    projectId = record.projectId.map(ProjectId(_))
      .getOrElse(throw new IllegalStateException(s"Version.projectId is null: [id: ${record.id}]")),
    description = record.description,
    startDate = record.startDate.map(_.toLocalDate),
    releaseDueDate = record.referenceDate.map(_.toLocalDate),
    displayOrder = record.displayOrder,
    archived = record.archived,
    createdUserId = record.createdUserId.map(UserId(_)),
    created = record.created,
    updatedUserId = record.updatedUserId.map(UserId(_)),
    updated = record.updated
  )

  def toRecord(entity: Version): VersionRecord = VersionRecord(
    id = entity.id.value,
    name = entity.name,
    projectId = Some(entity.projectId.value),
    description = entity.description,
    startDate = entity.startDate.map(ZonedDateTime.of(_, LocalTime.of(0, 0), ZoneId.systemDefault())),
    referenceDate = entity.releaseDueDate.map(ZonedDateTime.of(_, LocalTime.of(0, 0), ZoneId.systemDefault())),
    displayOrder = entity.displayOrder,
    archived = entity.archived,
    createdUserId = entity.createdUserId.map(_.value),
    created = entity.created,
    updatedUserId = entity.updatedUserId.map(_.value),
    updated = entity.updated
  )
}

/**
 * Nullable columns default to None; id, name, archived, created and updated must always be given.
 */
case class VersionRecord(
    id: Int,
    name: String,
    projectId: Option[Int] = None,
    description: Option[String] = None,
    startDate: Option[ZonedDateTime] = None,
    referenceDate: Option[ZonedDateTime] = None,
    displayOrder: Option[Int] = None,
    archived: Boolean,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
) {}
