/*
 * Reads rows of the issue table into IssueRecord values with scalikejdbc and converts between
 * those records and the domain Issue. A query built on the companion's syntax provider hands each
 * WrappedResultSet to apply, which reads every column by its result name. toIssue joins a record's
 * scalar IDs with related objects the caller has already loaded, and toRecord flattens an Issue
 * back into column values. copy returns a new record with chosen fields replaced.
 */
package backlog.port.adapter
package persistence.record

import java.time.{LocalTime, ZonedDateTime, ZoneId}

import scalikejdbc.ResultName
import scalikejdbc._
import scalikejdbc.jsr310._

import backlog.domain.model.customfield.value.CustomFieldValue
import backlog.domain.model.issue.{IssueId, Issue, IssueKey}
import backlog.domain.model.project.{Version, Category, Resolution, Priority, Status, ProjectId, IssueType}
import backlog.domain.model.space.User

/**
 * The companion is the scalikejdbc mapping for table "issue". The explicit column list means
 * scalikejdbc does not need to read the table's metadata.
 */
object IssueRecord extends SQLSyntaxSupport[IssueRecord] {
  override val tableName = "issue"
  /**
   * Every field read through a ResultName, such as i.keyId, must resolve to a name in this list. A
   * new field therefore needs its column added here as well.
   */
  override val columns = Seq(
    "ID",
    "PROJECT_ID",
    "KEY_ID",
    "ISSUE_TYPE_ID",
    "COMPONENT_ID",
    "SUMMARY",
    "DESCRIPTION",
    "STATUS_ID",
    "RESOLUTION_ID",
    "PRIORITY",
    "AFFECTED_VERSION_ID",
    "FIXED_VERSION_ID",
    "ASSIGNER_ID",
    "START_DATE",
    "LIMIT_DATE",
    "ESTIMATED_HOURS",
    "ACTUAL_HOURS",
    "PARENT_ISSUE_ID",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * This overload takes the aliased result names from a query's syntax provider and passes them to
   * the ResultName overload.
   */
  def apply(w: SyntaxProvider[IssueRecord])(rs: WrappedResultSet): IssueRecord =
    apply(w.resultName)(rs)

  /**
   * Non-null columns use the plain readers. Nullable columns use the Opt readers, which give None
   * for SQL NULL.
   */
  def apply(i: ResultName[IssueRecord])(rs: WrappedResultSet): IssueRecord = new IssueRecord(
    id = rs.int(i.id),
    projectId = rs.int(i.projectId),
    keyId = rs.int(i.keyId),
    issueTypeId = rs.int(i.issueTypeId),
    componentId = rs.intOpt(i.componentId),
    summary = rs.string(i.summary),
    description = rs.stringOpt(i.description),
    statusId = rs.intOpt(i.statusId),
    resolutionId = rs.intOpt(i.resolutionId),
    priority = rs.int(i.priority),
    affectedVersionId = rs.intOpt(i.affectedVersionId),
    fixedVersionId = rs.intOpt(i.fixedVersionId),
    assignerId = rs.intOpt(i.assignerId),
    startDate = rs.zonedDateTimeOpt(i.startDate),
    limitDate = rs.zonedDateTimeOpt(i.limitDate),
    estimatedHours = rs.floatOpt(i.estimatedHours),
    actualHours = rs.floatOpt(i.actualHours),
    parentIssueId = rs.intOpt(i.parentIssueId),
    createdUserId = rs.intOpt(i.createdUserId),
    created = rs.zonedDateTimeOpt(i.created),
    updatedUserId = rs.intOpt(i.updatedUserId),
    updated = rs.zonedDateTimeOpt(i.updated)
  )

  /**
   * All relations come from the caller, because a record holds only foreign keys. statusId,
   * created and updated must be Some, or .get throws NoSuchElementException. A NULL description
   * becomes an empty string. Start and limit dates keep only the calendar day of their zoned value
   * and drop the time and zone.
   */
  def toIssue(record: IssueRecord, issueKey: IssueKey, issueType: IssueType, category: List[Category],
              version: List[Version], milestone: List[Version], assignee: Option[User],
              customFieldValues: List[CustomFieldValue], createdUser: Option[User], updatedUser: Option[User]): Issue = {
    Issue(
      id = IssueId(record.id),
      projectId = ProjectId(record.projectId),
      key = issueKey,
      issueType = issueType,
      category = category,
      summary = record.summary,
      description = record.description.getOrElse(""),
      status = Status(record.statusId.get),
      resolution = record.resolutionId.map { Resolution(_) },
      priority = Priority(record.priority),
      version = version,
      milestone = milestone,
      assignee = assignee,
      startDate = record.startDate.map { _.toLocalDate },
      dueDate = record.limitDate.map { _.toLocalDate },
      estimatedHours = record.estimatedHours,
      actualHours = record.actualHours,
      parentIssueId = record.parentIssueId.map { IssueId(_) },
      customFieldValues = customFieldValues,
      createdUser = createdUser,
      created = record.created.get,
      updatedUser = updatedUser,
      updated = record.updated.get
    )
  }

  /**
   * This method is lossy for the list fields: only the head of category, version and milestone is
   * stored. For example, categories [A, B] keep only A's id in componentId, and an empty list
   * gives None. description is always Some, even when empty, so a NULL description read back as ""
   * is written out as "". Dates become midnight in the JVM's default zone.
   */
  def toRecord(record: Issue): IssueRecord = {
    new IssueRecord(
      id = record.id.value,
      projectId = record.projectId.value,
      keyId = record.keyId,
      issueTypeId = record.issueType.id.value,
      componentId = record.category.headOption.map { _.id.value },
      summary = record.summary,
      description = Some(record.description),
      statusId = Some(record.status.id),
      resolutionId = record.resolution.map { _.id},
      priority = record.priority.id,
      affectedVersionId = record.version.headOption.map { _.id.value },
      fixedVersionId = record.milestone.headOption.map { _.id.value},
      assignerId = record.assignee.map { _.id.value },
      startDate = record.startDate.map { ld => ZonedDateTime.of(ld, LocalTime.of(0, 0), ZoneId.systemDefault) },
      limitDate = record.dueDate.map { ld => ZonedDateTime.of(ld, LocalTime.of(0, 0), ZoneId.systemDefault) },
      estimatedHours = record.estimatedHours,
      actualHours = record.actualHours,
      parentIssueId = record.parentIssueId.map { _.value },
      createdUserId= record.createdUserId.map { _.value },
      created= Option(record.created),
      updatedUserId= record.updatedUserId.map { _.value },
      updated= Option(record.updated)
    )
  }
}

/**
  * Record of an 'Issue'
  */
class IssueRecord(val id: Int,
                  val projectId: Int,
                  val keyId: Int,
                  val issueTypeId: Int,
                  val componentId: Option[Int] = None,
                  val summary: String,
                  val description: Option[String] = None,
                  val statusId: Option[Int] = None,
                  val resolutionId: Option[Int] = None,
                  val priority: Int,
                  val affectedVersionId: Option[Int] = None,
                  val fixedVersionId: Option[Int] = None,
                  val assignerId: Option[Int] = None,
                  val startDate: Option[ZonedDateTime] = None,
                  val limitDate: Option[ZonedDateTime] = None,
                  val estimatedHours: Option[Float] = None,
                  val actualHours: Option[Float] = None,
                  val parentIssueId: Option[Int] = None,
                  val createdUserId: Option[Int] = None,
                  val created: Option[ZonedDateTime] = None,
                  val updatedUserId: Option[Int] = None,
                  val updated: Option[ZonedDateTime] = None) {

  /**
   * IssueRecord is a plain class, so copy is written by hand. Each parameter defaults to the
   * current value, so a caller names only what changes. For example, record.copy(statusId =
   * Some(3)) keeps the other 21 fields.
   */
  def copy(id: Int = id,
           projectId: Int = projectId,
           keyId: Int = keyId,
           issueTypeId: Int = issueTypeId,
           componentId: Option[Int] = componentId,
           summary: String = summary,
           description: Option[String] = description,
           statusId: Option[Int] = statusId,
           resolutionId: Option[Int] = resolutionId,
           priority: Int = priority,
           affectedVersionId: Option[Int] = affectedVersionId,
           fixedVersionId: Option[Int] = fixedVersionId,
           assignerId: Option[Int] = assignerId,
           startDate: Option[ZonedDateTime] = startDate,
           limitDate: Option[ZonedDateTime] = limitDate,
           estimatedHours: Option[Float] = estimatedHours,
           actualHours: Option[Float] = actualHours,
           parentIssueId: Option[Int] = parentIssueId,
           createdUserId: Option[Int] = createdUserId,
           created: Option[ZonedDateTime] = created,
           updatedUserId: Option[Int] = updatedUserId,
           updated: Option[ZonedDateTime] = updated): IssueRecord =
    // These arguments are positional and must follow the constructor's order exactly. Many
    // neighbours share the type Option[Int], so swapping two of them would still compile and
    // silently store values in the wrong columns.
    new IssueRecord(id, projectId, keyId, issueTypeId, componentId, summary, description, statusId,
      resolutionId, priority, affectedVersionId, fixedVersionId, assignerId, startDate, limitDate,
      estimatedHours, actualHours, parentIssueId, createdUserId, created, updatedUserId, updated)
}
