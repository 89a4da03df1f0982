/*
 * Serializes a temporary attachment to a JSON object holding its id, name and size.
 */
package backlog
package infrastructure.json

import play.api.libs.json.{JsValue, Json}

import domain.model.UserContext
import domain.model.temp.TemporaryAttachment

object DefaultTemporaryWrites {

  implicit object TemporaryAttachmentWrites extends WritesWithContext[TemporaryAttachment] {
    /**
     * The context is required by WritesWithContext but is not read here.
     */
    override def writes(o: TemporaryAttachment)(implicit ctx: UserContext): JsValue = Json.obj(
      "id" -> o.id.value,
      "name" -> o.name,
      "size" -> o.size
    )
  }
}
