/*
 * Serializes a user's watch to JSON with its note, read flag, nested issue and ISO 8601
 * timestamps.
 */
package backlog
package infrastructure.json

import play.api.libs.json.Json

import application.api.watch.UserWatchJson
import domain.model.UserContext

object DefaultWatchWrites {
  import DateFormat._
  import DefaultIssueWrites._

  implicit object UserWatchPayloadWrites extends WritesWithContext[UserWatchJson] {
    /**
     * The type field is always the string issue; the issue writer needs ctx, so it is converted to
     * a plain Writes for this one field.
     */
    override def writes(o: UserWatchJson)(implicit ctx: UserContext) = Json.obj(
      "id" -> o.userWatch.id.value,
      "resourceAlreadyRead" -> o.resourceAlreadyRead,
      "note" -> o.userWatch.note,
      // TODO: fix hard coding
      "type" -> "issue",
      "issue" -> Json.toJsFieldJsValueWrapper(o.issue)(
        JsonConverter.writesWithContextToWrites(IssueWrites, ctx)),
      "lastContentUpdated" -> toIso8601Format(o.lastContentUpdated),
      "created" -> toIso8601Format(o.userWatch.created),
      "updated" -> toIso8601Format(o.userWatch.updated)
    )
  }
}
