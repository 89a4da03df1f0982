/*
 * Serializes a starred item to JSON, passing the caller's UserContext down to the nested presenter
 * user.
 */
package backlog
package infrastructure.json

import play.api.libs.json.{Json, Writes}

import application.api.star.StarJson
import domain.model.UserContext

object DefaultStarWrites {

  implicit object StarWrites extends WritesWithContext[StarJson] {
    import backlog.infrastructure.json.DefaultSpaceWrites._

    override def writes(o: StarJson)(implicit ctx: UserContext) =
      // UserWrites needs the context, so it is bound to ctx as a plain Writes and wrapped in
      // OptionWrites, which writes an absent presenter as JSON null.
      Json.obj(
        "id" -> o.star.id.value,
        "comment" -> o.star.comment,
        "url" -> o.star.url,
        "title" -> o.star.title,
        "presenter" -> Json.toJsFieldJsValueWrapper(o.presenter)(
          Writes.OptionWrites(JsonConverter.writesWithContextToWrites(UserWrites, ctx))),
        "created" -> DateFormat.toIso8601Format(o.star.created)
      )

  }
}
