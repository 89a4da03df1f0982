/*
 * Converts between `DateField` domain entities and `AttributeRecord` rows, keeping date-specific
 * settings as a JSON string in `propertyJson`. `read` rebuilds the entity and delegates that JSON
 * to `readProperty`, while `write` builds the JSON and the record. Both directions format dates
 * with `DateValue.dateFormatter`, so stored strings round-trip only while that formatter stays the
 * same.
 */
package backlog.port.adapter.persistence.json

import java.time.LocalDate

import backlog.domain.model.customfield.definition._
import backlog.domain.model.customfield.value.DateValue
import backlog.domain.model.customfield.{value => v}
import backlog.domain.model.project.{IssueTypeId, ProjectId}
import backlog.domain.model.space.UserId
import backlog.port.adapter.persistence.record.AttributeRecord
import play.api.libs.json._

private[persistence] object DateCustomFieldJson {

  val uiType = 1 // 日付

  /**
   * `required` falls back to false when the record has no value; the applicable issue types come
   * from the caller, not from the record.
   */
  def read(record: AttributeRecord, applicableIssueTypes: Seq[IssueTypeId]): DateField = {
    DateField(
      id = CustomFieldId(record.id),
      projectId = ProjectId(record.projectId),
      applicableIssueTypes = applicableIssueTypes,
      required = record.required.getOrElse(false),
      label = record.label,
      description = record.description,
      displayOrder = record.displayOrder,
      property = readProperty(Json.parse(record.propertyJson)),
      createdUserId = record.createdUserId.map(UserId),
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId),
      updated = record.updated
    )
  }

  def readProperty(json: JsValue): DateCustomFieldProperty = {
    // A missing key gives None, but a present string that does not match the formatter makes
    // `LocalDate.parse` throw.
    val min = (json \ "min").asOpt[String].map(LocalDate.parse(_, DateValue.dateFormatter))
    val max = (json \ "max").asOpt[String].map(LocalDate.parse(_, DateValue.dateFormatter))
    // Code 1 means today and 2 means a shift, where a missing shift becomes 0:
    // `{"initialValueType":2}` yields `InitialShift(0)`. Code 3 needs `initialDate`; without it,
    // or with any other code, the result is None.
    val initialDate = (json \ "initialValueType").asOpt[Int] match {
      case Some(1) => Some(InitialToday())
      case Some(2) => Some(InitialShift((json \ "initialShift").asOpt[Int].getOrElse(0)))
      case Some(3) if (json \ "initialDate").asOpt[String].isDefined =>
        Some(InitialSpec(LocalDate.parse((json \ "initialDate").as[String], v.DateValue.dateFormatter)))
      case _ => None // 無効値 (デフォルト値なしとして処理)
    }
    DateCustomFieldProperty(min, max, initialDate)
  }

  def write(entity: DateField): AttributeRecord = {
    val property = entity.property
    val fields = Seq(
      "min" -> property.min.map(_.format(v.DateValue.dateFormatter)).map(JsString),
      "max" -> property.max.map(_.format(v.DateValue.dateFormatter)).map(JsString),
      "initialValueType" -> (property.initialDate match {
        case Some(_: InitialToday) => Some(JsNumber(1))
        case Some(_: InitialShift) => Some(JsNumber(2))
        case Some(_: InitialSpec)  => Some(JsNumber(3))
        case _                     => None
      }),
      property.initialDate match {
        case Some(p: InitialShift) => "initialShift" -> Some(JsNumber(p.shift))
        case Some(p: InitialSpec)  => "initialDate" -> Some(JsString(p.date.format(v.DateValue.dateFormatter)))
        case _                     => "" -> None
      }
    ).filter(_._2.isDefined).map(t => t.copy(_2 = t._2.get))
    val propertyJson = JsObject(fields).toString

    // An entity without an id is stored with -1.
    AttributeRecord(
      id = entity.id.getOrElse(-1),
      useIssueType = entity.useIssueType,
      projectId = entity.projectId.value,
      attributeTypeId = CustomFieldJson.AttributeTypeDate,
      required = Some(entity.required),
      label = entity.label,
      description = entity.description,
      propertyJson = propertyJson,
      displayOrder = entity.displayOrder,
      createdUserId = entity.createdUserId.map(_.value),
      created = entity.created,
      updatedUserId = entity.updatedUserId.map(_.value),
      updated = entity.updated
    )
  }
}
