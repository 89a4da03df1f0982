/*
 * Turns a git repository view into a JSON object under the caller's user context, merging the
 * stored repository record with its URL, push-time and user fields. Dates pass through the shared
 * ISO 8601 formatter, and users pass through the imported user writer.
 */
package backlog.infrastructure.json

import play.api.libs.json.{ JsObject, Json }
import backlog.application.api.git.GitRepositoryJson
import backlog.domain.model.UserContext

object DefaultGitWrites {
  import DateFormat.toIso8601Format
  import JsonConverter._
  import DefaultSpaceWrites.UserWrites

  implicit object GitRepositoryPayloadWrites extends WritesWithContext[GitRepositoryJson] {
    override def writes(o: GitRepositoryJson)(implicit ctx: UserContext): JsObject = Json.obj(
      "id"        -> o.gitRepository.id.value,
      "projectId" -> o.gitRepository.projectId.value,
      "name"      -> o.gitRepository.name,
      "description"  -> o.gitRepository.description,
      "hookUrl"      -> o.gitRepository.hookUrl,
      "httpUrl"      -> o.httpUrl,
      "sshUrl"       -> o.sshUrl,
      "displayOrder" -> o.gitRepository.displayOrder,
      "pushedAt"     -> o.pushedAt.map(toIso8601Format(_)),
      "createdUser" -> o.createdUser,
      "created"     -> toIso8601Format(o.gitRepository.created),
      "updatedUser" -> o.updatedUser,
      "updated"     -> toIso8601Format(o.gitRepository.updated)
    )
  }

}
