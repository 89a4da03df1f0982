/*
 * Serializes custom field value snapshots to JSON objects, and each subclass supplies only how the
 * value is encoded.
 */
package backlog.port.adapter.persistence.json

import play.api.libs.json._
import backlog.domain.model.activity.CustomFieldValueSnapshot

abstract class AbstractCustomFieldValueSnapshotJson[T <: CustomFieldValueSnapshot] extends Writes[T] {

  override def writes(o: T): JsObject = Json.obj(
    "id"          -> o.customFieldId.value,
    "fieldTypeId" -> o.fieldType.id,
    "field"       -> o.field,
    "value"       -> valueJson(o)
  )

  /**
   * Supplies the "value" entry of the object that writes builds.
   */
  protected def valueJson(o: T): JsValue

}
