/*
 * Turns wiki response objects into Play JSON objects, with every writer taking the requesting
 * user's context as an implicit parameter. Nested users, shared files and stars go through writers
 * from the imported objects, adapted to plain Writes by the JsonConverter helpers with the same
 * context, so role-dependent output reaches every level. An absent optional user is written as
 * JSON null instead of dropping the key. Every timestamp is rendered through toIso8601Format.
 */
package backlog.infrastructure.json

import backlog.application.api.wiki.{UserRecentWikiJson, WikiAttachmentJson, WikiHistoryJson, WikiJson, WikiSummaryJson}
import backlog.domain.model.UserContext
import backlog.domain.model.space.Role
import backlog.domain.model.wiki.Tag
import play.api.libs.json.{JsObject, Json, Writes}

object DefaultWikiWrites {
  import JsonConverter._
  import DateFormat._
  import DefaultSpaceWrites._
  import DefaultProjectWrites._
  import DefaultStarWrites._

  /**
   * Emits one saved revision of a page, keyed by the page's id as "pageId" rather than a revision
   * id.
   */
  implicit object WikiHistoryPayloadWrites extends WritesWithContext[WikiHistoryJson] {
    override def writes(o: WikiHistoryJson)(implicit ctx: UserContext): JsObject = Json.obj(
      "pageId"      -> o.wikiHistory.wikiId.value,
      "version"     -> o.wikiHistory.version,
      "name"        -> o.wikiHistory.name,
      "content"     -> o.wikiHistory.content,
      "createdUser" -> Json.toJsFieldJsValueWrapper(o.createdUser)(Writes.OptionWrites(writesWithContextToWrites(UserWrites, ctx))),
      "created"     -> toIso8601Format(o.wikiHistory.created)
    )
  }

  implicit object WikiAttachmentPayloadWrites extends WritesWithContext[WikiAttachmentJson] {
    override def writes(o: WikiAttachmentJson)(implicit ctx: UserContext): JsObject = Json.obj(
      "id"          -> o.attachment.id.value,
      "name"        -> o.attachment.name,
      "size"        -> o.attachment.size,
      "createdUser" -> Json.toJsFieldJsValueWrapper(o.createdUser)(Writes.OptionWrites(writesWithContextToWrites(UserWrites, ctx))),
      "created"     -> toIso8601Format(o.attachment.created)
    )
  }

  implicit object TagWrites extends WritesWithContext[Tag] {
    override def writes(o: Tag)(implicit ctx: UserContext): JsObject = Json.obj(
      "id"   -> o.id.value,
      "name" -> o.name
    )
  }

  /**
   * Emits the list-view form of a page, without content, attachments or stars, so it stays small
   * in listings.
   */
  implicit object WikiSummaryPayloadWrites extends WritesWithContext[WikiSummaryJson] {
    override def writes(o: WikiSummaryJson)(implicit ctx: UserContext): JsObject = Json.obj(
      "id"          -> o.wiki.id.value,
      "projectId"   -> o.wiki.projectId.value,
      "name"        -> o.wiki.name,
      "tags"        -> o.tags,
      "createdUser" -> Json.toJsFieldJsValueWrapper(o.createdUser)(Writes.OptionWrites(writesWithContextToWrites(UserWrites, ctx))),
      "created"     -> toIso8601Format(o.wiki.created),
      "updatedUser" -> Json.toJsFieldJsValueWrapper(o.updatedUser)(Writes.OptionWrites(writesWithContextToWrites(UserWrites, ctx))),
      "updated"     -> toIso8601Format(o.wiki.updated)
    )
  }

  implicit object WikiPayloadWrites extends WritesWithContext[WikiJson] {
    /**
     * The role check runs before building the object, so filtering happens here and not in the
     * shared-file writer.
     */
    override def writes(o: WikiJson)(implicit ctx: UserContext): JsObject = {
      // shared files are only shown to admins and developers
      val sharedFiles = ctx.user.role match {
        case Role.Admin     => o.sharedFiles
        case Role.Developer => o.sharedFiles
        // Viewers with any other role still get the "sharedFiles" key, just as an empty array, so
        // clients need not test for a missing field.
        case _              => Nil
      }
      Json.obj(
        "id"          -> o.wiki.id.value,
        "projectId"   -> o.wiki.projectId.value,
        "name"        -> o.wiki.name,
        "content"     -> o.wiki.content,
        "tags"        -> o.wiki.tags,
        "attachments" -> o.attachments,
        "sharedFiles" -> Json.toJsFieldJsValueWrapper(sharedFiles)(writesWithContextToTraversableWrites(SharedFileWrites, ctx)),
        "stars"       -> Json.toJsFieldJsValueWrapper(o.stars)(writesWithContextToTraversableWrites(StarWrites, ctx)),
        "createdUser" -> Json.toJsFieldJsValueWrapper(o.createdUser)(Writes.OptionWrites(writesWithContextToWrites(UserWrites, ctx))),
        "created"     -> toIso8601Format(o.wiki.created),
        "updatedUser" -> Json.toJsFieldJsValueWrapper(o.updatedUser)(Writes.OptionWrites(writesWithContextToWrites(UserWrites, ctx))),
        "updated"     -> toIso8601Format(o.wiki.updated)
      )
    }
  }

  /**
   * Pairs a page with the time this user last touched it; "updated" here is that per-user time,
   * not the page's own update time.
   */
  implicit object UserRecentWikiPayloadWrites extends WritesWithContext[UserRecentWikiJson] {
    override def writes(o: UserRecentWikiJson)(implicit ctx: UserContext): JsObject = Json.obj(
      "page"    -> o.wiki,
      "updated" -> toIso8601Format(o.userRecentWiki.updated)
    )
  }
}
