/*
 * Turns a notified-user record into a JSON object under the caller's user context, with the
 * receiving user written through the imported user writer.
 */
package backlog.infrastructure.json

import play.api.libs.json.{ JsValue, Json }
import backlog.domain.model.UserContext
import backlog.domain.model.notification.NotifiedUser

object DefaultNotifiedUserWrites {

  import JsonConverter._
  import DefaultSpaceWrites.UserWrites

  implicit object NotifiedUserWrites extends WritesWithContext[NotifiedUser] {
    override def writes(o: NotifiedUser)(implicit ctx: UserContext): JsValue = Json.obj(
      "id" -> o.id.value,
      "alreadyRead" -> o.alreadyRead,
      "reason" -> o.reason.id,
      "user" -> o.receiver,
      "resourceAlreadyRead" -> o.resourceAlreadyRead
    )
  }

}
