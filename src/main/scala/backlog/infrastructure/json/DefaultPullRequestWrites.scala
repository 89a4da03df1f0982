/*
 * Converts pull request data into Play JSON objects, using the requesting user's context to
 * localise status names. Each implicit writer takes a UserContext, and nested users, issues, stars
 * and notified users are written by writers imported from other objects. Those writers are wrapped
 * with writesWithContextToWrites or writesWithContextToTraversableWrites, which take ctx as an
 * argument, to get the Writes that Play expects. Timestamps are written as ISO 8601 strings
 * through DateFormat.
 */
package backlog.infrastructure.json

import backlog.application.api.pullrequest.{PullRequestCommentJson, PullRequestJson}
import backlog.domain.model.pullrequest.{PullRequestAttachment, PullRequestChangelog, PullRequestStatus}
import backlog.domain.model.UserContext
import play.api.libs.json._

object DefaultPullRequestWrites {
  import JsonConverter._
  import DefaultNotifiedUserWrites.NotifiedUserWrites
  import DefaultSpaceWrites.UserWrites
  import DefaultStarWrites.StarWrites
  import DefaultIssueWrites.IssueWrites

  /**
   * Writes the numeric id together with a display name looked up in ctx.messages, so the same
   * status can carry different names for different users.
   */
  implicit object PullRequestStatusWrites extends WritesWithContext[PullRequestStatus] {
    override def writes(o: PullRequestStatus)(implicit ctx: UserContext) =
      Json.obj(
        "id" -> o.id,
        "name" -> ctx.messages.pullRequestStatusName(o)
      )
  }

  /**
   * The creator is optional; Play's OptionWrites turns a missing user into JSON null instead of
   * leaving the key out.
   */
  implicit object PullRequestAttachmentWrites extends WritesWithContext[PullRequestAttachment] {
    override def writes(o: PullRequestAttachment)(implicit ctx: UserContext) = Json.obj(
      "id" -> o.id.value,
      "name" -> o.name,
      "size" -> o.size,
      "createdUser" -> Json.toJsFieldJsValueWrapper(o.createdUser)(Writes.OptionWrites(writesWithContextToWrites(UserWrites, ctx))),
      "created" -> DateFormat.toIso8601Format(o.created)
    )
  }

  /**
   * Builds the output from two sources: the pull request for its own fields, and the wrapper for
   * the linked issue, attachments and stars.
   */
  implicit object PullRequestWrites extends WritesWithContext[PullRequestJson] {
    override def writes(o: PullRequestJson)(implicit ctx: UserContext): JsValue = Json.obj(
      "id" -> o.pullRequest.id.value,
      "projectId" -> o.pullRequest.projectId.value,
      "repositoryId" -> o.pullRequest.repositoryId.value,
      "number" -> o.pullRequest.number,
      "summary" -> o.pullRequest.summary,
      "description" -> o.pullRequest.description,
      "base" -> o.pullRequest.base,
      "branch" -> o.pullRequest.branch,
      "status" -> o.pullRequest.status,
      "assignee" -> Json.toJsFieldJsValueWrapper(o.pullRequest.assignee)(Writes.OptionWrites(writesWithContextToWrites(UserWrites, ctx))),
      "issue" -> Json.toJsFieldJsValueWrapper(o.issue)(Writes.OptionWrites(writesWithContextToWrites(IssueWrites, ctx))),
      "baseCommit" -> o.pullRequest.baseCommit,
      "branchCommit" -> o.pullRequest.branchCommit,
      "closeAt" -> o.pullRequest.closedAt.map { date =>
        // Closing and merge dates are optional, so an unset date is written as null, not as an
        // empty string.
        DateFormat.toIso8601Format(date)
      },
      "mergeAt" -> o.pullRequest.mergedAt.map { date =>
        DateFormat.toIso8601Format(date)
      },
      "createdUser" -> Json.toJsFieldJsValueWrapper(o.pullRequest.createdUser)(Writes.OptionWrites(writesWithContextToWrites(UserWrites, ctx))),
      "created" -> DateFormat.toIso8601Format(o.pullRequest.created),
      "updatedUser" -> Json.toJsFieldJsValueWrapper(o.pullRequest.updatedUser)(Writes.OptionWrites(writesWithContextToWrites(UserWrites, ctx))),
      "updated" -> DateFormat.toIso8601Format(o.pullRequest.updated),
      "attachments" -> o.attachments,
      "stars" -> Json.toJsFieldJsValueWrapper(o.stars)(writesWithContextToTraversableWrites(StarWrites, ctx))
    )
  }

  /**
   * Changed values are stored as strings, so both the old and the new value go through
   * translateValue before they are written.
   */
  implicit object PullRequestChangelogWrites extends WritesWithContext[PullRequestChangelog] {
    override def writes(o: PullRequestChangelog)(implicit ctx: UserContext) = Json.obj(
      "field" -> o.field,
      "newValue" -> o.newValue.map { v =>
        translateValue(o.field, v)
      },
      "originalValue" -> o.originalValue.map { v =>
        translateValue(o.field, v)
      }
    )

    /**
     * Only "status" values are translated: for example, ("status", "2") becomes
     * pullRequestStatusName(2), while ("summary", "x") stays "x".
     */
    def translateValue(field: String, value: String)(implicit ctx: UserContext): String =
      // An empty value is returned before the toInt call, because "".toInt would throw a
      // NumberFormatException.
      if (value.isEmpty) {
        value
      } else {
        field match {
          // A status value that is not numeric throws a NumberFormatException here.
          case "status" => ctx.messages.pullRequestStatusName(value.toInt)
          case _ => value
        }
      }
  }

  /**
   * Adds the review location fields (blob ids, file path, position) along with the comment's stars
   * and the users it notified.
   */
  implicit object PullRequestCommentWrites extends WritesWithContext[PullRequestCommentJson] {
    override def writes(o: PullRequestCommentJson)(implicit ctx: UserContext) = Json.obj(
      "id" -> o.comment.id.value,
      "oldBlobId" -> o.comment.oldBlobId,
      "newBlobId" -> o.comment.newBlobId,
      "filePath" -> o.comment.filePath,
      "position" -> o.comment.position,
      "content" -> o.comment.content,
      "changeLog" -> o.comment.changelog,
      "createdUser" -> Json.toJsFieldJsValueWrapper(o.comment.createdUser)(Writes.OptionWrites(writesWithContextToWrites(UserWrites, ctx))),
      "created" -> DateFormat.toIso8601Format(o.comment.created),
      "updated" -> DateFormat.toIso8601Format(o.comment.updated),
      "stars" -> Json.toJsFieldJsValueWrapper(o.stars)(writesWithContextToTraversableWrites(StarWrites, ctx)),
      "notifications" -> Json.toJsFieldJsValueWrapper(o.notifications)(writesWithContextToTraversableWrites(NotifiedUserWrites, ctx))
    )
  }
}
