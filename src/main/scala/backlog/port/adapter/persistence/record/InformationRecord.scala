/*
 * Maps rows of the information table into InformationRecord values with ScalikeJDBC, then into
 * domain Information objects. A query supplies either a syntax provider or a result name to apply,
 * which reads every column into a record. toInformation then wraps the id, language and user ids
 * in their domain types. Only reading is shown here.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.information.{Information, InformationId}
import backlog.domain.model.space.{Language, UserId}
import scalikejdbc._
import scalikejdbc.jsr310._

object InformationRecord extends SQLSyntaxSupport[InformationRecord] {

  override val tableName = "information"

  /**
   * Each camelCase field name read in apply must resolve to one of these columns, so a new column
   * needs an entry both here and in apply.
   */
  override val columns = Seq("ID", "INFO_KEY", "LANG", "CONTENT", "FROM_DATE", "TO_DATE", "TARGET_USER_CREATED_AFTER",
    "TARGET_USER_CREATED_BEFORE", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Delegates to the ResultName overload so aliased and plain queries share one column mapping.
   */
  def apply(i: SyntaxProvider[InformationRecord])
           (rs: WrappedResultSet): InformationRecord = apply(i.resultName)(rs)

  /**
   * rs.get takes its target type from each constructor parameter, so the Option fields read a SQL
   * NULL as None.
   */
  def apply(i: ResultName[InformationRecord])
           (rs: WrappedResultSet): InformationRecord = new InformationRecord(
    id = rs.get(i.field("id")),
    infoKey = rs.get(i.field("infoKey")),
    lang = rs.get(i.field("lang")),
    content = rs.get(i.field("content")),
    fromDate = rs.get(i.field("fromDate")),
    toDate = rs.get(i.field("toDate")),
    targetUserCreatedAfter = rs.get(i.field("targetUserCreatedAfter")),
    targetUserCreatedBefore = rs.get(i.field("targetUserCreatedBefore")),
    createdUserId = rs.get(i.field("createdUserId")),
    created = rs.get(i.field("created")),
    updatedUserId = rs.get(i.field("updatedUserId")),
    updated = rs.get(i.field("updated"))
  )

  /**
   * Empty user ids stay None rather than becoming a UserId; lang is passed to Language as read,
   * with no check here.
   */
  def toInformation(record: InformationRecord): Information = new Information(
    informationId = InformationId(record.id),
    informationKey = record.infoKey,
    language = Language(record.lang),
    content = record.content,
    fromDate = record.fromDate,
    toDate = record.toDate,
    targetUserCreatedAfter = record.targetUserCreatedAfter,
    targetUserCreatedBefore = record.targetUserCreatedBefore,
    createdUserId = record.createdUserId.map(UserId(_)),
    created = record.created,
    updatedUserId = record.updatedUserId.map(UserId(_)),
    updated = record.updated
  )
}

/**
 * Only the nullable columns have None defaults, so callers may leave them out when building a
 * record.
 */
case class InformationRecord(id: Int,
                             infoKey: String,
                             lang: String,
                             content: Option[String] = None,
                             fromDate: ZonedDateTime,
                             toDate: ZonedDateTime,
                             targetUserCreatedAfter: Option[ZonedDateTime] = None,
                             targetUserCreatedBefore: Option[ZonedDateTime] = None,
                             createdUserId: Option[Int] = None,
                             created: ZonedDateTime,
                             updatedUserId: Option[Int] = None,
                             updated: ZonedDateTime)
