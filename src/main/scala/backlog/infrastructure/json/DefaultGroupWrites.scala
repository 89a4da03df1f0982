/*
 * Turns a group view into a JSON object under the caller's user context, writing its members and
 * creator/updater through the imported user writer and its dates through the ISO 8601 formatter.
 */
package backlog.infrastructure.json

import play.api.libs.json.{ JsValue, Json }
import backlog.domain.model.UserContext
import backlog.application.api.group.GroupJson

object DefaultGroupWrites {
  import DateFormat.toIso8601Format
  import JsonConverter._
  import DefaultSpaceWrites.UserWrites

  implicit object GroupPayloadWrites extends WritesWithContext[GroupJson] {
    override def writes(o: GroupJson)(implicit ctx: UserContext): JsValue = {
      // A group with no display order is written as -1 rather than left out.
      val displayOrder = o.group.displayOrder.getOrElse(-1)
      Json.obj(
        "id"    -> o.group.id.value,
        "name"  -> o.group.name,
        "members" -> o.members,
        "displayOrder" -> displayOrder,
        "createdUser" -> o.createdUser,
        "created" -> o.group.created.map(toIso8601Format(_)),
        "updatedUser" -> o.updatedUser,
        "updated" -> toIso8601Format(o.group.updated)
      )
    }
  }

}
