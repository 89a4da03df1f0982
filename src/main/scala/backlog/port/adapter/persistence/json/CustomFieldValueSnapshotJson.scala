/*
 * Reads a stored custom field value snapshot by looking at its fieldTypeId and passing the whole
 * JSON to the reader for that field type. It reads the fieldTypeId key that
 * AbstractCustomFieldValueSnapshotJson writes.
 */
package backlog.port.adapter.persistence.json

import play.api.libs.json._
import backlog.domain.model.activity.CustomFieldValueSnapshot
import backlog.domain.model.customfield.definition.CustomFieldType

object CustomFieldValueSnapshotJson {

  /**
   * Each case compares the stored id with one field type's id. An id that matches none of the
   * eight cases throws MatchError, and a missing or non-integer fieldTypeId throws before any case
   * is tried.
   */
  def read(json: JsValue): CustomFieldValueSnapshot = {
    (json \ "fieldTypeId").as[Int] match {
      case CustomFieldType.InputTextFieldType.id => InputTextValueSnapshotJson.read(json)
      case CustomFieldType.TextAreaFieldType.id  => TextAreaValueSnapshotJson.read(json)
      case CustomFieldType.NumericFieldType.id   => NumericValueSnapshotJson.read(json)
      case CustomFieldType.DateFieldType.id      => DateValueSnapshotJson.read(json)
      case CustomFieldType.SingleListFieldType.id =>
        SingleListValueSnapshotJson.read(json)
      case CustomFieldType.MultiListFieldType.id => MultiListValueSnapshotJson.read(json)
      case CustomFieldType.RadioFieldType.id     => RadioValueSnapshotJson.read(json)
      case CustomFieldType.CheckBoxFieldType.id  => CheckBoxValueSnapshotJson.read(json)
    }
  }

}
