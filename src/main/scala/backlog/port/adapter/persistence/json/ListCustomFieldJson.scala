/*
 * Converts list-type custom fields between the domain subtypes and AttributeRecord rows whose
 * propertyJson column holds a JSON object. read parses that string, builds the shared
 * ListCustomFieldProperty through readProperty and ListItemJson, then picks MultiListField,
 * SingleListField, RadioField or CheckBoxField from the uiType and multiple keys. write goes the
 * other way: writeProperty turns the subtype back into uiType and multiple values, and the
 * implicit ListItemWrites encodes items with the keys that ListItemJson.read expects.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.customfield.definition._
import backlog.domain.model.customfield.definition.CustomFieldId
import backlog.domain.model.project.{IssueTypeId, ProjectId}
import backlog.domain.model.space.UserId
import backlog.port.adapter.persistence.record.AttributeRecord
import play.api.libs.json._

private[persistence] object ListCustomFieldJson {

  val defaultDisplayOrder         = Int.MaxValue
  /**
   * These values are stored under the uiType key, and both read and writeProperty map the subtypes
   * to and from them.
   */
  val UiTypeList                  = 1
  val UiTypeRadio                 = 2
  val UiTypeCheckBox              = 3
  /**
   * Picked up implicitly when writeProperty puts property.items into the JSON object, and it emits
   * the same id, label and displayOrder keys that ListItemJson.read requires.
   */
  implicit private object ListItemWrites extends Writes[ListItem] {
    def writes(o: ListItem) = Json.obj("id" -> o.id, "label" -> o.label, "displayOrder" -> o.displayOrder)
  }

  private object ListItemJson {
    /**
     * Arrays longer than ListCustomField.maximumItemLength are rejected before any item is parsed.
     * The result is then ordered by the implicit Ordering for ListItem, so the stored array order
     * is not kept.
     */
    def readSeq(jsonArray: Seq[JsObject]): Seq[ListItem] = {
      if (jsonArray.length > ListCustomField.maximumItemLength)
        throw new IllegalStateException()
      jsonArray.map(read).sorted
    }
    /**
     * All three keys are mandatory, and a missing or mistyped one makes as throw a
     * JsResultException.
     */
    def read(json: JsValue): ListItem = {
      val id           = (json \ "id").as[Int]
      val name         = (json \ "label").as[String]
      val displayOrder = (json \ "displayOrder").as[Int]
      ListItem(id, name, displayOrder)
    }
  }

  def read(record: AttributeRecord, applicableIssueTypes: Seq[IssueTypeId]): ListCustomField = {
    val json     = Json.parse(record.propertyJson)
    val property = readProperty(json)
    val uiType   = (json \ "uiType").as[Int]
    // An absent multiple key counts as false, so uiType 1 without it yields SingleListField and
    // uiType 1 with multiple true yields MultiListField. For uiType 2 and 3 the flag is not
    // consulted, and any other uiType throws a MatchError.
    val multiple = (json \ "multiple").asOpt[Boolean].getOrElse(false)
    uiType match {
      case UiTypeList if multiple =>
        // In every branch, a record with no required value is read as not required.
        MultiListField(
          id = CustomFieldId(record.id),
          projectId = ProjectId(record.projectId),
          applicableIssueTypes = applicableIssueTypes,
          required = record.required.getOrElse(false),
          label = record.label,
          description = record.description,
          displayOrder = record.displayOrder,
          property = property,
          createdUserId = record.createdUserId.map(UserId.apply),
          created = record.created,
          updatedUserId = record.updatedUserId.map(UserId.apply),
          updated = record.updated
        )
      case UiTypeList             =>
        SingleListField(
          id = CustomFieldId(record.id),
          projectId = ProjectId(record.projectId),
          applicableIssueTypes = applicableIssueTypes,
          required = record.required.getOrElse(false),
          label = record.label,
          description = record.description,
          displayOrder = record.displayOrder,
          property = property,
          createdUserId = record.createdUserId.map(UserId.apply),
          created = record.created,
          updatedUserId = record.updatedUserId.map(UserId.apply),
          updated = record.updated
        )
      case UiTypeRadio            =>
        RadioField(
          id = CustomFieldId(record.id),
          projectId = ProjectId(record.projectId),
          applicableIssueTypes = applicableIssueTypes,
          required = record.required.getOrElse(false),
          label = record.label,
          description = record.description,
          displayOrder = record.displayOrder,
          property = property,
          createdUserId = record.createdUserId.map(UserId.apply),
          created = record.created,
          updatedUserId = record.updatedUserId.map(UserId.apply),
          updated = record.updated
        )
      case UiTypeCheckBox         =>
        CheckBoxField(
          id = CustomFieldId(record.id),
          projectId = ProjectId(record.projectId),
          applicableIssueTypes = applicableIssueTypes,
          required = record.required.getOrElse(false),
          label = record.label,
          description = record.description,
          displayOrder = record.displayOrder,
          property = property,
          createdUserId = record.createdUserId.map(UserId.apply),
          created = record.created,
          updatedUserId = record.updatedUserId.map(UserId.apply),
          updated = record.updated
        )
    }
  }

  def readProperty(json: JsValue): ListCustomFieldProperty = {
    // Missing allowInput or allowAddItem default to false, but seq and items are required.
    val allowInput   = (json \ "allowInput").asOpt[Boolean].getOrElse(false)
    val allowAddItem = (json \ "allowAddItem").asOpt[Boolean].getOrElse(false)
    val seq          = (json \ "seq").as[Int]
    val items        = ListItemJson.readSeq((json \ "items").as[Seq[JsObject]]).toList
    // no item id may exceed the stored sequence value
    items.foreach {
      i =>
        // With seq 3, for example, an item with id 4 aborts the whole read, while an id equal to
        // seq passes.
        if (i.id > seq)
          throw new IllegalStateException("選択リストのシーケンスが不正な値になっています。")
    }
    new ListCustomFieldProperty(items, allowAddItem, allowInput)
  }

  def write(entity: ListCustomField): AttributeRecord = {
    val propertyJson = writeProperty(entity)
    // An entity without an id is written with id -1. required is always wrapped in Some, so
    // reading the record back never falls to the false default.
    AttributeRecord(
      id = entity.id.getOrElse(-1),
      useIssueType = entity.useIssueType,
      projectId = entity.projectId.value,
      attributeTypeId = CustomFieldJson.AttributeTypeList,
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

  def writeProperty(entity: ListCustomField): String = {
    val property = entity.property
    // MultiListField and SingleListField both fall to the default case here, and only the multiple
    // flag below tells them apart.
    val uiType   = entity match {
      case _: RadioField    => UiTypeRadio
      case _: CheckBoxField => UiTypeCheckBox
      case _                => UiTypeList
    }
    // CheckBoxField is written with multiple true even though read selects it by uiType alone,
    // while SingleListField and RadioField are written as false.
    val multiple = entity match {
      case _: MultiListField => true
      case _: CheckBoxField  => true
      case _                 => false
    }
    Json
    .obj(
      "uiType" -> uiType,
      "multiple" -> multiple,
      "allowInput" -> JsBoolean(property.allowInput),
      "allowAddItem" -> JsBoolean(property.allowAddItem),
      "seq" -> property.seq,
      "items" -> property.items
    )
    .toString()
  }

}
