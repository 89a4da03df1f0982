/*
 * Maps rows of the space table to SpaceRecord and converts between that record and the domain
 * Space in both directions. A query result flows through apply into a SpaceRecord, and toSpace
 * then wraps its raw ids, language and formatting-rule strings in domain types. toRecord reverses
 * that for writes. The NulabAppsSpace part is read through a second result name, so queries must
 * select both aliases.
 */
package backlog.port.adapter.persistence.record

import java.time.{ ZonedDateTime, LocalTime }

import backlog.domain.model.config.TextFormattingRule
import backlog.domain.model.space._

import scalikejdbc._
import scalikejdbc.jsr310._

case class SpaceRecord(
    id: Int,
    spaceKey: String,
    name: String,
    ownerId: Option[Int] = None,
    img: Option[Boolean] = None,
    baseUrl: Option[String] = None,
    lang: String,
    timezone: String,
    serviceTypeId: Option[Int] = None,
    reportSendTime: Option[LocalTime] = None,
    textFormattingRule: Option[String] = None,
    useNulabAccount: Boolean = false,
    nulabAppsSpace: Option[NulabAppsSpaceRecord] = None,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
)

object SpaceRecord extends SQLSyntaxSupport[SpaceRecord] {

  override val tableName = "space"

  /**
   * NulabAppsSpace has no column here. It is filled from the second result name passed to apply,
   * not from this table.
   */
  override val columns = Seq("ID", "SPACE_KEY", "NAME", "OWNER_ID", "IMG", "BASE_URL", "LANG", "TIMEZONE", "SERVICE_TYPE_ID", "REPORT_SEND_TIME", "TEXT_FORMATTING_RULE", "USE_NULAB_ACCOUNT", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Overload that takes the syntax providers used in a query and passes their result names to the
   * mapping below.
   */
  def apply(w: SyntaxProvider[SpaceRecord], nas: SyntaxProvider[NulabAppsSpaceRecord])(rs: WrappedResultSet): SpaceRecord =
    apply(w.resultName, nas.resultName)(rs)

  /**
   * reportSendTime is read as a ZonedDateTime and keeps only its local time. Required fields use
   * the non-Opt getters, while nullable ones use the Opt getters.
   */
  def apply(s: ResultName[SpaceRecord], nas: ResultName[NulabAppsSpaceRecord])(rs: WrappedResultSet): SpaceRecord = new SpaceRecord(
    id = rs.int(s.id),
    spaceKey = rs.string(s.spaceKey),
    name = rs.string(s.name),
    ownerId = rs.intOpt(s.ownerId),
    img = rs.booleanOpt(s.img),
    baseUrl = rs.stringOpt(s.baseUrl),
    lang = rs.string(s.lang),
    timezone = rs.string(s.timezone),
    serviceTypeId = rs.intOpt(s.serviceTypeId),
    reportSendTime = rs.zonedDateTimeOpt(s.reportSendTime).map(_.toLocalTime),
    textFormattingRule = rs.stringOpt(s.textFormattingRule),
    useNulabAccount = rs.boolean(s.useNulabAccount),
    nulabAppsSpace = NulabAppsSpaceRecord.opt(nas)(rs),
    createdUserId = rs.intOpt(s.createdUserId),
    created = rs.zonedDateTime(s.created),
    updatedUserId = rs.intOpt(s.updatedUserId),
    updated = rs.zonedDateTime(s.updated)
  )

  /**
   * An img of None becomes false, so a record with img None turns into a Space with img false.
   * toRecord then writes Some(false), which means a round trip does not give back an equal record.
   */
  def toSpace(record: SpaceRecord): Space = new Space(
    id = SpaceId(record.id),
    spaceKey = record.spaceKey,
    name = record.name,
    ownerId = record.ownerId.map(UserId(_)),
    img = record.img.getOrElse(false),
    baseUrl = record.baseUrl,
    lang = Language(record.lang),
    timezone = record.timezone,
    serviceTypeId = record.serviceTypeId,
    reportSendTime = record.reportSendTime,
    textFormattingRule = record.textFormattingRule.map(TextFormattingRule(_)),
    useNulabAccount = record.useNulabAccount,
    nulabAppsSpace = record.nulabAppsSpace.map(NulabAppsSpaceRecord.toNulabAppsSpace(_)),
    createdUserId = record.createdUserId.map(UserId(_)),
    created = record.created,
    updatedUserId = record.updatedUserId.map(UserId(_)),
    updated = record.updated
  )

  /**
   * This is the inverse of toSpace. Wrapped ids and the language are unwrapped with .value, and
   * the formatting rule is stored by its key.
   */
  def toRecord(entity: Space): SpaceRecord = new SpaceRecord(
    id = entity.id.value,
    spaceKey = entity.spaceKey,
    name = entity.name,
    ownerId = entity.ownerId.map(_.value),
    img = Some(entity.img),
    baseUrl = entity.baseUrl,
    lang = entity.lang.value,
    timezone = entity.timezone,
    serviceTypeId = entity.serviceTypeId,
    reportSendTime = entity.reportSendTime,
    textFormattingRule = entity.textFormattingRule.map(_.key),
    useNulabAccount = entity.useNulabAccount,
    nulabAppsSpace = entity.nulabAppsSpace.map(NulabAppsSpaceRecord.toRecord),
    createdUserId = entity.createdUserId.map(_.value),
    created = entity.created,
    updatedUserId = entity.updatedUserId.map(_.value),
    updated = entity.updated
  )
}
