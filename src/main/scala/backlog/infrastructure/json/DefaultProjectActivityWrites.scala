/*
 * Turns a project activity into a Play JSON payload for the API. ProjectActivityPayloadWrites
 * writes the outer fields: id, project, type, notifications, creator and creation time. It passes
 * the content to ProjectActivityContentWrites, which picks a writer by the content's runtime type.
 * Nested values such as comments, attachments, links, revisions and changes are written by the
 * implicit writers in this object when Json.obj wraps each field. Writers that need a UserContext
 * take it as an implicit parameter and pass it down. Keys are snake_case except createdUser.
 */
package backlog.infrastructure.json

import backlog.application.api.activity.ProjectActivityJson
import backlog.domain.model.UserContext
import backlog.domain.model.activity._
import backlog.domain.model.space.User
import backlog.infrastructure.json.DefaultNotifiedUserWrites.NotifiedUserWrites
import backlog.infrastructure.json.DefaultProjectWrites.ProjectWrites
import backlog.infrastructure.json.DefaultSpaceWrites.UserWrites
import backlog.infrastructure.json.JsonConverter._
import play.api.libs.json._

object DefaultProjectActivityWrites {

  /**
   * Writes a comment snapshot as an object with only its id and text, so {"id": ..., "content":
   * ...}.
   */
  implicit object CommentWrites extends Writes[CommentSnapshot] {
    def writes(o: CommentSnapshot): JsObject =
      Json.obj(
        "id"      -> o.id.value,
        "content" -> o.content
      )
  }

  /**
   * Needs a UserContext because one of its fields is a label translated for the current user, so
   * it extends WritesWithContext rather than Play's plain Writes.
   */
  implicit object ChangeWrites extends WritesWithContext[Change] {

    /**
     * field_text comes from a message key built from the raw field name. For field "status" the
     * key is "lbl.changelog.status", and the text for that key in the caller's messages goes next
     * to the untranslated field name.
     */
    def writes(o: Change)(implicit ctx: UserContext): JsObject =
      Json.obj(
        "field"      -> o.field,
        "field_text" -> ctx.messages(s"lbl.changelog.${o.field}"),
        "new_value"  -> o.newValue,
        "old_value"  -> o.oldValue,
        "type"       -> o.fieldType
      )
  }

  /**
   * Writes an issue attachment as id, name and size; wiki attachments use the separate
   * WikiAttachmentWrites, which gives the same shape.
   */
  implicit object AttachmentWrites extends Writes[AttachmentSnapshot] {
    def writes(o: AttachmentSnapshot): JsObject =
      Json.obj(
        "id"   -> o.id.value,
        "name" -> o.name,
        "size" -> o.size
      )
  }

  implicit object SharedFileWrites extends Writes[SharedFileSnapshot] {
    def writes(o: SharedFileSnapshot): JsObject =
      Json.obj(
        "id"   -> o.id.value,
        "dir"  -> o.dir,
        "name" -> o.name,
        "size" -> o.size
      )
  }

  implicit object ProjectActivityIssueCreatedContentWrites extends Writes[ProjectActivityIssueCreatedContent] {
    def writes(o: ProjectActivityIssueCreatedContent): JsObject =
      Json.obj(
        "id"          -> o.id.value,
        "key_id"      -> o.keyId,
        "summary"     -> o.summary,
        "description" -> o.description
      )
  }

  /**
   * Takes an implicit UserContext although it reads no message itself. The context is in scope so
   * the changes list can use the context-bound ChangeWrites, which is needed for each change's
   * translated field_text.
   */
  implicit object ProjectActivityIssueContentWrites extends WritesWithContext[ProjectActivityIssueContent] {
    def writes(o: ProjectActivityIssueContent)(implicit ctx: UserContext): JsObject =
      Json.obj(
        "id"           -> o.id.value,
        "key_id"       -> o.keyId,
        "summary"      -> o.summary,
        "description"  -> o.description,
        "comment"      -> o.comment,
        "changes"      -> o.changes,
        "attachments"  -> o.attachments,
        "shared_files" -> o.sharedFiles
      )
  }

  implicit object ProjectActivityIssueDeletedContentWrites extends Writes[ProjectActivityIssueDeletedContent] {
    def writes(o: ProjectActivityIssueDeletedContent): JsObject =
      Json.obj(
        "id"     -> o.id.value,
        "key_id" -> o.keyId
      )
  }

  /**
   * Unlike the other id fields here, id and key_id are turned into strings with toString. A key id
   * of 12 comes out as "12", not 12.
   */
  implicit object LinkWrites extends Writes[Link] {
    def writes(o: Link): JsObject =
      Json.obj(
        "id"     -> o.id.value.toString,
        "key_id" -> o.keyId.toString,
        "title"  -> o.title
      )
  }

  implicit object MultiUpdateLinkCommentWrites extends Writes[MultiUpdateLinkComment] {
    def writes(o: MultiUpdateLinkComment): JsObject =
      Json.obj(
        "id"      -> o.id.value,
        "content" -> o.content
      )
  }

  /**
   * Writes one linked issue in a bulk update; its nested comment goes through
   * MultiUpdateLinkCommentWrites.
   */
  implicit object MultiUpdateLinkWrites extends Writes[MultiUpdateLink] {
    def writes(o: MultiUpdateLink): JsObject =
      Json.obj(
        "id"      -> o.id.value,
        "key_id"  -> o.keyId,
        "title"   -> o.title,
        "comment" -> o.comment
      )
  }

  implicit object MultiUpdateChangeWrites extends Writes[MultiUpdateChange] {
    def writes(o: MultiUpdateChange): JsObject =
      Json.obj(
        "field"     -> o.field,
        "new_value" -> o.newValue,
        "type"      -> o.fieldType
      )
  }

  /**
   * The bulk-update comment is a bare value on the content but is wrapped here, so a comment
   * "done" is sent as {"content": "done"}. Link and changes use MultiUpdateLinkWrites and
   * MultiUpdateChangeWrites.
   */
  implicit object ProjectActivityIssueMultiUpdateContentWrites extends Writes[ProjectActivityIssueMultiUpdateContent] {
    def writes(o: ProjectActivityIssueMultiUpdateContent): JsObject =
      Json.obj(
        "tx_id"   -> o.txId,
        "comment" -> Json.obj("content" -> o.comment),
        "link"    -> o.link,
        "changes" -> o.changes
      )
  }

  implicit object WikiAttachmentWrites extends Writes[WikiAttachmentSnapshot] {
    def writes(o: WikiAttachmentSnapshot): JsObject =
      Json.obj(
        "id"   -> o.id.value,
        "name" -> o.name,
        "size" -> o.size
      )
  }

  /**
   * diff and version go out as stored. Attachments use WikiAttachmentWrites and shared files use
   * SharedFileWrites.
   */
  implicit object ProjectActivityWikiContentWrites extends Writes[ProjectActivityWikiContent] {
    def writes(o: ProjectActivityWikiContent): JsObject =
      Json.obj(
        "id"           -> o.id.value,
        "name"         -> o.name,
        "content"      -> o.content,
        "diff"         -> o.diff,
        "version"      -> o.version,
        "attachments"  -> o.attachments,
        "shared_files" -> o.sharedFiles
      )
  }

  implicit object ProjectActivityFileContentWrites extends Writes[ProjectActivityFileContent] {
    def writes(o: ProjectActivityFileContent): JsObject =
      Json.obj(
        "id"   -> o.id.value,
        "dir"  -> o.dir,
        "name" -> o.name,
        "size" -> o.size
      )
  }

  implicit object ProjectActivitySVNContentWrites extends Writes[ProjectActivitySVNContent] {
    def writes(o: ProjectActivitySVNContent): JsObject =
      Json.obj(
        "rev"     -> o.rev,
        "comment" -> o.comment
      )
  }

  implicit object RevisionWrites extends Writes[Revision] {
    def writes(o: Revision): JsObject =
      Json.obj(
        "rev"     -> o.rev,
        "comment" -> o.comment
      )
  }

  implicit object RepositoryWrites extends Writes[GitRepositorySnapshot] {
    def writes(o: GitRepositorySnapshot): JsObject =
      Json.obj(
        "id"          -> o.id.value,
        "name"        -> o.name,
        "description" -> o.description
      )
  }

  /**
   * Writes a git push. The repository goes through RepositoryWrites and each entry of revisions
   * through RevisionWrites. revision_count is taken from the content and is not worked out from
   * the revisions list.
   */
  implicit object ProjectActivityGitContentWrites extends Writes[ProjectActivityGitPushedContent] {
    def writes(o: ProjectActivityGitPushedContent): JsObject =
      Json.obj(
        "repository"     -> o.repository,
        "change_type"    -> o.changeType,
        "revision_type"  -> o.revisionType,
        "ref"            -> o.ref,
        "revision_count" -> o.revisionCount,
        "revisions"      -> o.revisions
      )
  }

  implicit object ProjectActivityGitRepositoryCreatedContentWrites extends Writes[ProjectActivityGitRepositoryCreatedContent] {
    def writes(o: ProjectActivityGitRepositoryCreatedContent): JsObject =
      Json.obj(
        "repository" -> o.repository
      )
  }

  /**
   * Writes a short reference to another activity, giving only its id and type value. It is used
   * for the group_project_activities lists of the edit-member content.
   */
  implicit object ProjectActivityFragmentWrites extends Writes[ProjectActivityFragment] {
    def writes(o: ProjectActivityFragment): JsObject =
      Json.obj(
        "id"   -> o.id.value,
        "type" -> o.activityType.value
      )
  }

  /**
   * Not implicit and not a Writes instance, because it needs a second input: the users changed by
   * the activity, which ProjectActivityJson carries beside the content.
   */
  object ProjectActivityEditMemberContentWrites {

    def writes(o: ProjectActivityEditMemberContent, editMembers: List[User])(implicit ctx: UserContext): JsObject = {
      // A missing comment is sent as an empty string, so the comment key is never null.
      val comment = o.comment.getOrElse("")
      Json.obj(
        "users"                    -> Json.toJsFieldJsValueWrapper(editMembers)(writesWithContextToTraversableWrites(UserWrites, ctx)),
        "group_project_activities" -> o.groupProjectActivities,
        "comment"                  -> comment
      )
    }

  }

  /**
   * Gives the same three keys as ProjectActivityEditMemberContentWrites, for the grouped form of
   * the member-edit content.
   */
  object ProjectActivityGroupedEditMemberContentWrites {

    def writes(o: ProjectActivityGroupedEditMemberContent, editMembers: List[User])(implicit ctx: UserContext): JsObject = {
      val comment = o.comment.getOrElse("")
      Json.obj(
        "users"                    -> Json.toJsFieldJsValueWrapper(editMembers)(writesWithContextToTraversableWrites(UserWrites, ctx)),
        "group_project_activities" -> o.groupProjectActivities,
        "comment"                  -> comment
      )
    }
  }

  implicit object PullRequestCommentWrites extends Writes[PullRequestCommentSnapshot] {
    def writes(o: PullRequestCommentSnapshot): JsObject =
      Json.obj(
        "id"      -> o.id.value,
        "content" -> o.content
      )
  }

  implicit object PullRequestChangeWrites extends Writes[PullRequestChange] {
    def writes(o: PullRequestChange): JsObject =
      Json.obj(
        "field"     -> o.field,
        "new_value" -> o.newValue,
        "old_value" -> o.oldValue
      )
  }

  implicit object IssueSnapshotWrites extends Writes[IssueSnapshot] {
    def writes(o: IssueSnapshot): JsObject =
      Json.obj(
        "id"          -> o.id.value,
        "key_id"      -> o.keyId,
        "summary"     -> o.summary,
        "description" -> o.description
      )
  }

  /**
   * issue goes through IssueSnapshotWrites and repository through RepositoryWrites; comment and
   * changes use PullRequestCommentWrites and PullRequestChangeWrites.
   */
  implicit object ProjectActivityPullRequestContentWrites extends Writes[ProjectActivityPullRequestContent] {
    def writes(o: ProjectActivityPullRequestContent): JsObject = {
      Json.obj(
        "id"          -> o.id.value,
        "number"      -> o.number,
        "summary"     -> o.summary,
        "description" -> o.description,
        "comment"     -> o.comment,
        "changes"     -> o.changes,
        "issue"       -> o.issue,
        "repository"  -> o.repository
      )
    }
  }

  implicit object ProjectActivityVersionContentWrites extends Writes[ProjectActivityVersionContent] {
    def writes(o: ProjectActivityVersionContent): JsObject = {
      Json.obj(
        "id"             -> o.id.value,
        "name"           -> o.name,
        "start_date"     -> o.startDate,
        "reference_date" -> o.referenceDate,
        "description"    -> o.description
      )
    }
  }

  implicit object VersionChangeWrites extends Writes[VersionChange] {
    def writes(o: VersionChange): JsObject =
      Json.obj(
        "field"     -> o.field,
        "new_value" -> o.newValue,
        "old_value" -> o.oldValue
      )
  }

  implicit object ProjectActivityVersionUpdatedContentWrites extends Writes[ProjectActivityVersionUpdatedContent] {
    def writes(o: ProjectActivityVersionUpdatedContent): JsObject = {
      Json.obj(
        "id"      -> o.id.value,
        "name"    -> o.name,
        "changes" -> o.changes
      )
    }
  }

  implicit object GroupSnapshotWrites extends Writes[GroupSnapshot] {
    def writes(o: GroupSnapshot): JsObject =
      Json.obj(
        "id"   -> o.id.value,
        "name" -> o.name
      )
  }

  /**
   * The groups list goes out under the key "parties", each element written by GroupSnapshotWrites
   * as id and name.
   */
  implicit object ProjectActivityProjectGroupContentWrites extends Writes[ProjectActivityProjectGroupContent] {
    def writes(o: ProjectActivityProjectGroupContent): JsObject = {
      Json.obj(
        "parties" -> o.groups
      )
    }
  }

  /**
   * Chooses the content writer for an activity. It takes the whole ProjectActivityJson and not
   * just the content, because the member-edit cases also need its editMembers list.
   */
  object ProjectActivityContentWrites {

    /**
     * Returns JsValue, not JsObject, because unknown content is passed on as whatever JSON it
     * holds, which need not be an object. Each branch matches one content class by type and calls
     * that class's writer directly.
     */
    def writes(o: ProjectActivityJson)(implicit ctx: UserContext): JsValue =
      o.projectActivity.content match {
        case content: ProjectActivityIssueCreatedContent      => ProjectActivityIssueCreatedContentWrites.writes(content)
        case content: ProjectActivityIssueContent             => ProjectActivityIssueContentWrites.writes(content)
        case content: ProjectActivityIssueDeletedContent      => ProjectActivityIssueDeletedContentWrites.writes(content)
        case content: ProjectActivityIssueMultiUpdateContent  => ProjectActivityIssueMultiUpdateContentWrites.writes(content)
        case content: ProjectActivityWikiContent              => ProjectActivityWikiContentWrites.writes(content)
        case content: ProjectActivityFileContent              => ProjectActivityFileContentWrites.writes(content)
        case content: ProjectActivitySVNContent               => ProjectActivitySVNContentWrites.writes(content)
        case content: ProjectActivityGitPushedContent         => ProjectActivityGitContentWrites.writes(content)
        case content: ProjectActivityGitRepositoryCreatedContent => ProjectActivityGitRepositoryCreatedContentWrites.writes(content)
        // The two member-edit branches are the only ones that use more than the content, passing
        // o.editMembers and the implicit context.
        case content: ProjectActivityEditMemberContent        => ProjectActivityEditMemberContentWrites.writes(content, o.editMembers)
        case content: ProjectActivityGroupedEditMemberContent => ProjectActivityGroupedEditMemberContentWrites.writes(content, o.editMembers)
        case content: ProjectActivityPullRequestContent       => ProjectActivityPullRequestContentWrites.writes(content)
        case content: ProjectActivityVersionContent           => ProjectActivityVersionContentWrites.writes(content)
        case content: ProjectActivityVersionUpdatedContent    => ProjectActivityVersionUpdatedContentWrites.writes(content)
        case content: ProjectActivityProjectGroupContent      => ProjectActivityProjectGroupContentWrites.writes(content)
        // Unknown content keeps its raw JSON text, which is parsed back here with Play's
        // Json.parse. That call throws if the stored text is not valid JSON.
        case content: UnknownContent                          => Json.parse(content.json)
      }
  }

  /**
   * The implicit writer for a full activity and the entry point for the nested writers in this
   * object.
   */
  implicit object ProjectActivityPayloadWrites extends WritesWithContext[ProjectActivityJson] {

    /**
     * project, notifications and createdUser are written with writers bound to ctx by hand, since
     * their writers need the context. createdUser is optional, and Play's OptionWrites writes None
     * as null. The created timestamp is formatted as ISO 8601 text by DateFormat.
     */
    override def writes(o: ProjectActivityJson)(implicit ctx: UserContext): JsObject =
      Json.obj(
        "id"            -> o.projectActivity.id.value,
        "project"       -> Json.toJsFieldJsValueWrapper(o.project)(writesWithContextToWrites(ProjectWrites, ctx)),
        "type"          -> o.projectActivity.activityType.value,
        "content"       -> ProjectActivityContentWrites.writes(o),
        "notifications" -> Json.toJsFieldJsValueWrapper(o.notifications)(writesWithContextToTraversableWrites(NotifiedUserWrites, ctx)),
        "createdUser"   -> Json.toJsFieldJsValueWrapper(o.createdUser)(Writes.OptionWrites(writesWithContextToWrites(UserWrites, ctx))),
        "created"       -> DateFormat.toIso8601Format(o.projectActivity.created)
      )

  }

}
