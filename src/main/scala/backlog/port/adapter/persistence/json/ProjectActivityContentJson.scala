/*
 * Converts project activity content between domain objects and the escaped JSON text kept in a
 * persistence record. `write` matches the content's runtime type and serializes it with the
 * matching implicit writer. Nested snapshots inside each `Json.obj` are resolved through the other
 * implicit writers declared here. The whole string then passes through `escapeHtml`. `read`
 * reverses the path: it unescapes the record's contentJson, parses it, picks a per-type content
 * reader from the record's activity type, and wraps the result with the record's id, project id
 * and audit fields. `escapeHtml` and `unescapeHtml` must stay exact inverses, or stored text will
 * no longer parse back to the same JSON.
 */
package backlog.port.adapter.persistence.json

import backlog.domain.model.activity._
import backlog.domain.model.customfield.definition.ListItem
import backlog.domain.model.project.{ Priority, ProjectId, Resolution, Status }
import backlog.domain.model.space.{ Language, UserId }
import backlog.port.adapter.persistence.record.ProjectActivityRecord
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import play.api.libs.json._

/**
 * Implicit writers declared without `private` or `protected` (for example `ListItemWrites`,
 * `LinkWrites` and `GroupSnapshotWrites`) can be imported by other code, so changing their output
 * shape affects more than this object.
 */
object ProjectActivityContentJson {
  /**
   * The pattern gives a four-digit year, two-digit month and two-digit day joined by hyphens.
   * `DateTimeFormatter` is immutable, so one instance can serve every call.
   */
  private val LocalDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")
  /**
   * Callers apply this through `Option.map`, so an absent date reaches `Json.obj` as `None` and is
   * written as JSON null under Play's Option writer rather than being dropped.
   */
  private def toLocalDateFormat(date: LocalDate): String = LocalDateFormat.format(date)

  /*
   * Write
   */
  private implicit object IssueTypeWrites extends Writes[IssueTypeSnapshot] {
    def writes(o: IssueTypeSnapshot) = {
      // A missing display order is written as -1 rather than null, so the field is always a
      // number; for example `displayOrder = None` yields `"displayOrder": -1`.
      val displayOrder = o.displayOrder.getOrElse(-1)
      Json.obj(
        "id"           -> o.id.value,
        "projectId"    -> o.projectId.value,
        "name"         -> o.name,
        "color"        -> o.color,
        "displayOrder" -> displayOrder
      )
    }
  }

  /**
   * Resolution, priority and status share the same two-key shape, `{"id": ..., "name": ...}`, and
   * appear under those keys inside issue content.
   */
  private implicit object ResolutionWrites extends Writes[Resolution] {
    override def writes(o: Resolution) = Json.obj(
      "id"   -> o.id,
      "name" -> o.name
    )
  }

  private implicit object PriorityWrites extends Writes[Priority] {
    override def writes(o: Priority) = Json.obj(
      "id"   -> o.id,
      "name" -> o.name
    )
  }

  private implicit object StatusWrites extends Writes[Status] {
    override def writes(o: Status) = Json.obj(
      "id"   -> o.id,
      "name" -> o.name
    )
  }

  private implicit object LanguageWrites extends Writes[Language] {
    /**
     * Language is written as a bare JSON string, not an object, so the "lang" key in a user
     * snapshot holds a plain string.
     */
    override def writes(o: Language): JsValue = JsString(o.value)
  }

  private implicit object UserSnapshotWrites extends Writes[UserSnapshot] {
    /**
     * The role is stored under the key "roleType" rather than the field's own name, and as its raw
     * value.
     */
    override def writes(o: UserSnapshot): JsValue = Json.obj(
      "id"       -> o.id.value,
      "userId"   -> o.userId,
      "name"     -> o.name,
      "roleType" -> o.role.value,
      "lang"     -> o.lang
    )
  }

  private implicit object CategorySnapshotWrites extends Writes[CategorySnapshot] {
    override def writes(o: CategorySnapshot) = {
      // Same -1 default as issue types, so a category with no order still gets a numeric
      // "displayOrder".
      val displayOrder = o.displayOrder.getOrElse(-1)
      Json.obj(
        "id"           -> o.id.value,
        "name"         -> o.name,
        "displayOrder" -> displayOrder
      )
    }
  }

  private implicit object VersionSnapshotWrites extends Writes[VersionSnapshot] {
    /**
     * Both dates go through the shared yyyy-MM-dd formatter, and each is null when absent. A
     * missing display order becomes -1, as for categories and issue types.
     */
    override def writes(o: VersionSnapshot) = {
      val displayOrder = o.displayOrder.getOrElse(-1)
      Json.obj(
        "id"             -> o.id.value,
        "projectId"      -> o.projectId.value,
        "name"           -> o.name,
        "description"    -> o.description,
        "startDate"      -> o.startDate.map(toLocalDateFormat),
        "releaseDueDate" -> o.releaseDueDate.map(toLocalDateFormat),
        "archived"       -> o.archived,
        "displayOrder"   -> displayOrder
      )
    }
  }

  protected implicit object AttachmentSnapshotWrites extends Writes[AttachmentSnapshot] {
    override def writes(o: AttachmentSnapshot) = Json.obj(
      "id"   -> o.id.value,
      "name" -> o.name,
      "size" -> o.size
    )
  }

  protected implicit object SharedFileSnapshotWrites extends Writes[SharedFileSnapshot] {
    override def writes(o: SharedFileSnapshot) = Json.obj(
      "id"   -> o.id.value,
      "dir"  -> o.dir,
      "name" -> o.name,
      "size" -> o.size
    )
  }

  protected implicit object CommentSnapshotWrites extends Writes[CommentSnapshot] {
    override def writes(o: CommentSnapshot) = Json.obj(
      "id"      -> o.id.value,
      "content" -> o.content
    )
  }

  protected implicit object ChangeWrites extends Writes[Change] {
    /**
     * Keys use snake case ("new_value", "old_value"), and the field type is stored under "type".
     * The pull request and version change writers below use the same keys but have no "type".
     */
    override def writes(o: Change) = Json.obj(
      "field"     -> o.field,
      "new_value" -> o.newValue,
      "old_value" -> o.oldValue,
      "type"      -> o.fieldType
    )
  }

  protected implicit object WikiAttachmentSnapshotWrites extends Writes[WikiAttachmentSnapshot] {
    override def writes(o: WikiAttachmentSnapshot) = Json.obj(
      "id"   -> o.id.value,
      "name" -> o.name,
      "size" -> o.size
    )
  }

  protected implicit object NulabAccountSnapshotWrites extends Writes[NulabAccountSnapshot] {
    /**
     * A missing name or unique id is written as an empty string instead of null, so both keys
     * always hold strings. For example `name = None` gives `"name": ""`. `nulabId` is written as
     * given.
     */
    override def writes(o: NulabAccountSnapshot): JsValue = {
      val name     = o.name.getOrElse("")
      val uniqueId = o.uniqueId.getOrElse("")
      Json.obj(
        "name"     -> name,
        "uniqueId" -> uniqueId,
        "nulabId"  -> o.nulabId
      )
    }
  }

  protected implicit object ProjectMemberSnapshotWrites extends Writes[ProjectMemberSnapshot] {
    /**
     * "nulabAccount" is nested through whichever implicit writer is in scope for that field's
     * type, in the same way as the other nested snapshots.
     */
    override def writes(o: ProjectMemberSnapshot): JsValue = Json.obj(
      "id"           -> o.id.value,
      "name"         -> o.name,
      "nulabAccount" -> o.nulabAccount
    )
  }

  implicit object ListItemWrites extends Writes[ListItem] {
    /**
     * The item's label is written under "name", not "label", matching the name/id shape of the
     * other snapshot writers.
     */
    def writes(o: ListItem) = Json.obj(
      "id"           -> o.id,
      "name"         -> o.label,
      "displayOrder" -> o.displayOrder
    )
  }

  private implicit object InputTextValueSnapshotWrites
      extends AbstractCustomFieldValueSnapshotJson[InputTextValueSnapshot] {
    /**
     * Each custom-field writer supplies only `valueJson`; the surrounding object comes from
     * `AbstractCustomFieldValueSnapshotJson`.
     */
    override protected def valueJson(o: InputTextValueSnapshot): JsValue = Json.toJson(o.value)
  }

  private implicit object TextAreaValueSnapshotWrites
      extends AbstractCustomFieldValueSnapshotJson[TextAreaValueSnapshot] {
    override protected def valueJson(o: TextAreaValueSnapshot): JsValue = Json.toJson(o.value)
  }

  private implicit object NumericValueSnapshotWrites
      extends AbstractCustomFieldValueSnapshotJson[NumericValueSnapshot] {
    override protected def valueJson(o: NumericValueSnapshot): JsValue = Json.toJson(o.value)
  }

  private implicit object DateValueSnapshotWrites extends AbstractCustomFieldValueSnapshotJson[DateValueSnapshot] {
    /**
     * Date values use the shared date pattern; an absent date becomes JSON null instead of a
     * string.
     */
    override protected def valueJson(o: DateValueSnapshot): JsValue = Json.toJson(o.value.map(toLocalDateFormat))
  }

  private implicit object SingleListValueSnapshotWrites
      extends AbstractCustomFieldValueSnapshotJson[SingleListValueSnapshot] {
    override protected def valueJson(o: SingleListValueSnapshot): JsValue =
      Json.toJson(o.value)
  }

  private implicit object MultiListValueSnapshotWrites
      extends AbstractCustomFieldValueSnapshotJson[MultiListValueSnapshot] {
    override protected def valueJson(o: MultiListValueSnapshot): JsValue =
      Json.toJson(o.value)
  }

  private implicit object RadioValueSnapshotWrites extends AbstractCustomFieldValueSnapshotJson[RadioValueSnapshot] {
    /**
     * Radio overrides the whole `writes` so that the choice's free-text `other` is emitted as
     * "otherValue" next to id, fieldTypeId, field and value.
     */
    override def writes(o: RadioValueSnapshot) = Json.obj(
      "id"          -> o.customFieldId.value,
      "fieldTypeId" -> o.fieldType.id,
      "field"       -> o.field,
      "value"       -> valueJson(o),
      "otherValue"  -> o.other
    )
    override protected def valueJson(o: RadioValueSnapshot): JsValue =
      Json.toJson(o.value)
  }

  private implicit object CheckBoxValueSnapshotWrites
      extends AbstractCustomFieldValueSnapshotJson[CheckBoxValueSnapshot] {
    /**
     * Check box overrides `writes` in the same way as radio, adding "otherValue" from `o.other`
     * next to the selected value.
     */
    override def writes(o: CheckBoxValueSnapshot) = Json.obj(
      "id"          -> o.customFieldId.value,
      "fieldTypeId" -> o.fieldType.id,
      "field"       -> o.field,
      "value"       -> valueJson(o),
      "otherValue"  -> o.other
    )
    override protected def valueJson(o: CheckBoxValueSnapshot): JsValue =
      Json.toJson(o.value)
  }

  private implicit object CustomFieldValueSnapshotJson extends Writes[CustomFieldValueSnapshot] {
    /**
     * Content holds custom fields as the base type, so this matches the runtime subtype and
     * delegates to the concrete writer. A subtype not listed here raises a MatchError at runtime.
     */
    override def writes(o: CustomFieldValueSnapshot): JsValue = o match {
      case e: InputTextValueSnapshot  => InputTextValueSnapshotWrites.writes(e)
      case e: TextAreaValueSnapshot   => TextAreaValueSnapshotWrites.writes(e)
      case e: NumericValueSnapshot    => NumericValueSnapshotWrites.writes(e)
      case e: DateValueSnapshot       => DateValueSnapshotWrites.writes(e)
      case e: SingleListValueSnapshot => SingleListValueSnapshotWrites.writes(e)
      case e: MultiListValueSnapshot  => MultiListValueSnapshotWrites.writes(e)
      case e: RadioValueSnapshot      => RadioValueSnapshotWrites.writes(e)
      case e: CheckBoxValueSnapshot   => CheckBoxValueSnapshotWrites.writes(e)
    }
  }

  private implicit object ProjectActivityIssueCreatedContentWrites
      extends Writes[ProjectActivityIssueCreatedContent] {
    /**
     * Nested issue type, resolution, priority, status, user, category, version, custom-field and
     * attachment values are each written by the implicit writers above. The issue key is stored as
     * "key_id", while most other keys are camel case.
     */
    def writes(o: ProjectActivityIssueCreatedContent) = Json.obj(
      "id"             -> o.id.value,
      "key_id"         -> o.keyId,
      "summary"        -> o.summary,
      "description"    -> o.description,
      "issueType"      -> o.issueType,
      "resolution"     -> o.resolution,
      "priority"       -> o.priority,
      "status"         -> o.status,
      "assignee"       -> o.assignee,
      "category"       -> o.category,
      "versions"       -> o.versions,
      "milestone"      -> o.milestone,
      "startDate"      -> o.startDate,
      "dueDate"        -> o.dueDate,
      "estimatedHours" -> o.estimatedHours,
      "actualHours"    -> o.actualHours,
      "parentIssueId"  -> o.parentIssueId.map(_.value),
      "customFields"   -> o.customFields,
      "attachments"    -> o.attachments
    )
  }

  private implicit object ProjectActivityIssueContentWrites extends Writes[ProjectActivityIssueContent] {
    /**
     * This writes the same fields as the created-issue writer plus "shared_files", "diff",
     * "comment" and "changes". On the read side, updated, commented and add-notify activities all
     * share this one shape.
     */
    def writes(o: ProjectActivityIssueContent) = Json.obj(
      "id"             -> o.id.value,
      "key_id"         -> o.keyId,
      "summary"        -> o.summary,
      "description"    -> o.description,
      "issueType"      -> o.issueType,
      "resolution"     -> o.resolution,
      "priority"       -> o.priority,
      "status"         -> o.status,
      "assignee"       -> o.assignee,
      "category"       -> o.category,
      "versions"       -> o.versions,
      "milestone"      -> o.milestone,
      "startDate"      -> o.startDate,
      "dueDate"        -> o.dueDate,
      "estimatedHours" -> o.estimatedHours,
      "actualHours"    -> o.actualHours,
      "parentIssueId"  -> o.parentIssueId.map(_.value),
      "customFields"   -> o.customFields,
      "attachments"    -> o.attachments,
      "shared_files"   -> o.sharedFiles,
      "diff"           -> o.diff,
      "comment"        -> o.comment,
      "changes"        -> o.changes
    )
  }

  private implicit object ProjectActivityIssueDeletedContentWrites extends Writes[ProjectActivityIssueDeletedContent] {
    /**
     * A deleted issue keeps only its id and key, with no summary or nested snapshots.
     */
    def writes(o: ProjectActivityIssueDeletedContent) = Json.obj(
      "id"     -> o.id.value,
      "key_id" -> o.keyId
    )
  }

  private implicit object PullRequestCommentSnapshotWrites extends Writes[PullRequestCommentSnapshot] {
    def writes(o: PullRequestCommentSnapshot) = Json.obj(
      "id"      -> o.id.value,
      "content" -> o.content
    )
  }

  private implicit object PullRequestChangeWrites extends Writes[PullRequestChange] {
    /**
     * Unlike the issue `Change` writer, there is no "type" key here; only the field name and the
     * new and old values are written.
     */
    def writes(o: PullRequestChange) = Json.obj(
      "field"     -> o.field,
      "new_value" -> o.newValue,
      "old_value" -> o.oldValue
    )
  }

  private implicit object GitRepositorySnapshotWrites extends Writes[GitRepositorySnapshot] {
    def writes(o: GitRepositorySnapshot) = Json.obj(
      "id"          -> o.id.value,
      "name"        -> o.name,
      "description" -> o.description
    )
  }

  private implicit object IssueSnapshotWrites extends Writes[IssueSnapshot] {
    def writes(o: IssueSnapshot) = Json.obj(
      "id"          -> o.id.value,
      "key_id"      -> o.keyId,
      "summary"     -> o.summary,
      "description" -> o.description
    )
  }

  private implicit object ProjectActivityPullRequestContentWrites extends Writes[ProjectActivityPullRequestContent] {
    /**
     * Comment, changes, linked issue and repository are nested through the pull request comment,
     * change, issue snapshot and repository writers just above.
     */
    def writes(o: ProjectActivityPullRequestContent) = Json.obj(
      "id"          -> o.id.value,
      "number"      -> o.number,
      "summary"     -> o.summary,
      "description" -> o.description,
      "diff"        -> o.diff,
      "comment"     -> o.comment,
      "changes"     -> o.changes,
      "issue"       -> o.issue,
      "repository"  -> o.repository
    )
  }

  private implicit object ProjectActivityWikiContentWrites extends Writes[ProjectActivityWikiContent] {
    /**
     * The "version" key is written only when a version exists. With `version = None` the object
     * has six keys and no "version" key at all, not a null one. With `Some(v)` the key appears
     * between "diff" and "attachments".
     */
    def writes(o: ProjectActivityWikiContent): JsValue = o.version match {
      case None =>
        Json.obj(
          "id"          -> o.id.value,
          "name"        -> o.name,
          "content"     -> o.content,
          "diff"        -> o.diff,
          "attachments" -> o.attachments,
          "sharedFiles" -> o.sharedFiles
        )
      case _ =>
        Json.obj(
          "id"          -> o.id.value,
          "name"        -> o.name,
          "content"     -> o.content,
          "diff"        -> o.diff,
          "version"     -> o.version,
          "attachments" -> o.attachments,
          "sharedFiles" -> o.sharedFiles
        )
    }
  }

  implicit object LinkWrites extends Writes[Link] {
    /**
     * Both the id and the key are turned into strings with `toString`, unlike the issue content
     * writers, which pass `o.id.value` through unchanged.
     */
    def writes(o: Link) = Json.obj(
      "id"     -> o.id.value.toString,
      "key_id" -> o.keyId.toString,
      "title"  -> o.title
    )
  }

  implicit object MultiUpdateLinkCommentWrites extends Writes[MultiUpdateLinkComment] {
    def writes(o: MultiUpdateLinkComment) = Json.obj(
      "id"      -> o.id.value,
      "content" -> o.content
    )
  }

  implicit object MultiUpdateLinkWrites extends Writes[MultiUpdateLink] {
    /**
     * The "comment" key is present only when the link carries a comment. Otherwise the object is
     * identical to the one `LinkWrites` produces.
     */
    def writes(o: MultiUpdateLink): JsValue = o.comment match {
      case Some(comment) =>
        Json.obj(
          "id"      -> o.id.value.toString,
          "key_id"  -> o.keyId.toString,
          "title"   -> o.title,
          "comment" -> comment
        )
      case None =>
        Json.obj(
          "id"     -> o.id.value.toString,
          "key_id" -> o.keyId.toString,
          "title"  -> o.title
        )
    }
  }

  implicit object MultiUpdateChangeWrites extends Writes[MultiUpdateChange] {
    /**
     * A multi-update change records only the field, its new value and its type, with no old value.
     */
    def writes(o: MultiUpdateChange) = Json.obj(
      "field"     -> o.field,
      "new_value" -> o.newValue,
      "type"      -> o.fieldType
    )
  }

  implicit object ProjectActivityIssueMultiUpdateContentWrites
      extends Writes[ProjectActivityIssueMultiUpdateContent] {
    /**
     * The transaction id is stringified. The comment is wrapped in its own object under "content",
     * so readers see `"comment": {"content": ...}` rather than a bare value.
     */
    def writes(o: ProjectActivityIssueMultiUpdateContent) = Json.obj(
      "tx_id"   -> o.txId.toString,
      "comment" -> Json.obj("content" -> o.comment),
      "link"    -> o.link,
      "changes" -> o.changes
    )
  }

  private implicit object ProjectActivityVersionContentWrites extends Writes[ProjectActivityVersionContent] {
    /**
     * Keys here are snake case ("start_date", "reference_date"), while the version snapshot writer
     * uses "startDate" and "releaseDueDate". Both dates are formatted, or null when absent.
     */
    def writes(o: ProjectActivityVersionContent) = Json.obj(
      "id"             -> o.id.value,
      "name"           -> o.name,
      "start_date"     -> o.startDate.map(toLocalDateFormat),
      "reference_date" -> o.referenceDate.map(toLocalDateFormat),
      "description"    -> o.description
    )
  }

  private implicit object VersionChangeWrites extends Writes[VersionChange] {
    def writes(o: VersionChange) = Json.obj(
      "field"     -> o.field,
      "new_value" -> o.newValue,
      "old_value" -> o.oldValue
    )
  }

  private implicit object ProjectActivityVersionUpdatedContentWrites extends Writes[ProjectActivityVersionUpdatedContent] {
    /**
     * Changes are written through `VersionChangeWrites`, which records each field's new and old
     * values without a type.
     */
    def writes(o: ProjectActivityVersionUpdatedContent) = Json.obj(
      "id"      -> o.id.value,
      "name"    -> o.name,
      "changes" -> o.changes
    )
  }

  private implicit object ProjectActivityFragmentWrites extends Writes[ProjectActivityFragment] {
    /**
     * A fragment is reduced to its id and its activity type's value under "type". This is how
     * grouped member activities appear inside the member content below.
     */
    def writes(o: ProjectActivityFragment) = Json.obj(
      "id"   -> o.id.value,
      "type" -> o.activityType.value
    )
  }

  private implicit object ProjectActivityEditMemberContentWrites extends Writes[ProjectActivityEditMemberContent] {
    override def writes(o: ProjectActivityEditMemberContent): JsValue = {
      // An absent comment is stored as an empty string, so "comment" is always a string here.
      val comment = o.comment.getOrElse("")
      Json.obj(
        "users"                    -> o.users,
        "group_project_activities" -> o.groupProjectActivities,
        "comment"                  -> comment
      )
    }
  }

  private implicit object ProjectActivityGroupedEditMemberContentWrites
      extends Writes[ProjectActivityGroupedEditMemberContent] {
    /**
     * This writes the same three keys as `ProjectActivityEditMemberContentWrites`, including the
     * empty-string default for the comment, but for the grouped content type.
     */
    override def writes(o: ProjectActivityGroupedEditMemberContent): JsValue = {
      val comment = o.comment.getOrElse("")
      Json.obj(
        "users"                    -> o.users,
        "group_project_activities" -> o.groupProjectActivities,
        "comment"                  -> comment
      )
    }
  }

  implicit object GroupSnapshotWrites extends Writes[GroupSnapshot] {
    def writes(o: GroupSnapshot) = Json.obj(
      "id"   -> o.id.value,
      "name" -> o.name
    )
  }

  implicit object ProjectActivityProjectGroupContentWrites
      extends Writes[ProjectActivityProjectGroupContent] {
    /**
     * The groups are stored under the key "parties", not "groups"; any reader of this shape must
     * use the same key.
     */
    def writes(o: ProjectActivityProjectGroupContent) = Json.obj(
      "parties" -> o.groups
    )
  }

  /**
   * `read` builds a domain activity from a stored record. An absent contentJson throws
   * IllegalStateException naming the record id, and text that is not valid JSON makes `Json.parse`
   * throw. The activity type decides which content reader and which activity class are used.
   */
  def read(record: ProjectActivityRecord): ProjectActivity = {
    val activityType = ActivityType.apply(record.activityType)
    // Unescaping has to happen before parsing, because `write` stored the text with HTML entities.
    // A stored `&quot;` only becomes a quote the parser can read after `unescapeHtml` turns it
    // back into a backslash-quote.
    val json: JsValue = record.contentJson
      .map(c => Json.parse(unescapeHtml(c)))
      .getOrElse(throw new IllegalStateException(s"No contentJson.(record.id: ${record.id})"))

    // These shared values are computed once and passed to every activity constructor below, in the
    // order id, project id, content, creator, created, updater, updated.
    val id            = ProjectActivityId(record.id)
    val projectId     = ProjectId(record.projectId)
    val createdUserId = record.createdUserId.map(UserId(_))
    val created       = record.created
    val updatedUserId = record.updatedUserId.map(UserId(_))
    val updated       = record.updated
    // Several types share one content reader: updated, commented and add-notify issues all use the
    // issue content reader, and created and deleted versions both use the version-created reader.
    // An activity type not listed here raises a MatchError.
    activityType match {
      case ActivityType.IssueCreated =>
        ProjectActivityIssueCreated(
          id,
          projectId,
          ProjectActivityIssueCreatedContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.IssueUpdated =>
        ProjectActivityIssueUpdated(
          id,
          projectId,
          ProjectActivityIssueContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.IssueCommented =>
        ProjectActivityIssueCommented(
          id,
          projectId,
          ProjectActivityIssueContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.IssueAddNotify =>
        ProjectActivityIssueAddNotify(
          id,
          projectId,
          ProjectActivityIssueContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.IssueDeleted =>
        ProjectActivityIssueDeleted(
          id,
          projectId,
          ProjectActivityIssueDeletedContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.WikiCreated =>
        ProjectActivityWikiCreated(
          id,
          projectId,
          ProjectActivityWikiContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.WikiUpdated =>
        ProjectActivityWikiUpdated(
          id,
          projectId,
          ProjectActivityWikiContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.WikiDeleted =>
        ProjectActivityWikiDeleted(
          id,
          projectId,
          ProjectActivityWikiContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      // File, SVN and Git activities can be read here, even though `write` throws for their
      // content types.
      case ActivityType.FileAdded =>
        ProjectActivityFileAdded(
          id,
          projectId,
          ProjectActivityFileContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.FileUpdated =>
        ProjectActivityFileUpdated(
          id,
          projectId,
          ProjectActivityFileContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.FileDeleted =>
        ProjectActivityFileDeleted(
          id,
          projectId,
          ProjectActivityFileContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.SVNCommitted =>
        ProjectActivitySVNCommitted(
          id,
          projectId,
          ProjectActivitySVNContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.GitPushed =>
        ProjectActivityGitPushed(
          id,
          projectId,
          ProjectActivityGitPushedContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.GitRepositoryCreated =>
        ProjectActivityGitRepositoryCreated(
          id,
          projectId,
          ProjectActivityGitRepositoryCreatedContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.IssueMultiUpdated =>
        ProjectActivityIssueMultiUpdated(
          id,
          projectId,
          ProjectActivityIssueMultiUpdateContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.ProjectUserAdded =>
        ProjectActivityProjectUserAdded(
          id,
          projectId,
          ProjectActivityEditMemberContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.ProjectUserDeleted =>
        ProjectActivityProjectUserDeleted(
          id,
          projectId,
          ProjectActivityEditMemberContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.PullRequestCreated =>
        ProjectActivityPullRequestCreated(
          id,
          projectId,
          ProjectActivityPullRequestContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.PullRequestUpdated =>
        ProjectActivityPullRequestUpdated(
          id,
          projectId,
          ProjectActivityPullRequestContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.PullRequestCommented =>
        ProjectActivityPullRequestCommented(
          id,
          projectId,
          ProjectActivityPullRequestContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      // Deleted pull requests are never turned into an activity; every such record throws here.
      case ActivityType.PullRequestDeleted =>
        throw new UnsupportedOperationException
      case ActivityType.VersionCreated =>
        ProjectActivityVersionCreated(
          id,
          projectId,
          ProjectActivityVersionCreatedContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      // A deleted version is read with the same reader as a created one, so both kinds share the
      // `ProjectActivityVersionContent` JSON shape.
      case ActivityType.VersionDeleted =>
        ProjectActivityVersionDeleted(
          id,
          projectId,
          ProjectActivityVersionCreatedContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.VersionUpdated =>
        ProjectActivityVersionUpdated(
          id,
          projectId,
          ProjectActivityVersionUpdatedContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      case ActivityType.ProjectGroupAdded =>
        ProjectActivityProjectGroupAdded(
          id,
          projectId,
          ProjectActivityProjectGroupContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
      // Group added and deleted records share one reader, and both use the "parties" shape written
      // by `ProjectActivityProjectGroupContentWrites`.
      case ActivityType.ProjectGroupDeleted =>
        ProjectActivityProjectGroupDeleted(
          id,
          projectId,
          ProjectActivityProjectGroupContentJson.read(json),
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }
  }

  /**
   * `write` serializes content to the stored text form. Escaping wraps the whole result, including
   * the raw json of `UnknownContent`, so one `unescapeHtml` in `read` restores all of it.
   */
  def write(content: ProjectActivityContent): String = {
    escapeHtml(content match {
      // Cases are tried top to bottom. If one content class extends another, the more specific
      // case must stay above the general one, or it would be written in the general shape.
      case c: ProjectActivityIssueCreatedContent =>
        ProjectActivityIssueCreatedContentWrites.writes(c).toString
      case c: ProjectActivityIssueContent =>
        ProjectActivityIssueContentWrites.writes(c).toString
      case c: ProjectActivityIssueDeletedContent =>
        ProjectActivityIssueDeletedContentWrites.writes(c).toString
      case c: ProjectActivityWikiContent =>
        ProjectActivityWikiContentWrites.writes(c).toString
      // File, SVN, Git pushed and Git repository content cannot be written and always throw
      // UnsupportedOperationException.
      case _: ProjectActivityFileContent =>
        throw new UnsupportedOperationException("アプリ/APIからは呼び出されないはずの処理です。")
      case _: ProjectActivitySVNContent =>
        throw new UnsupportedOperationException("アプリ/APIからは呼び出されないはずの処理です。")
      case _: ProjectActivityGitPushedContent =>
        throw new UnsupportedOperationException("アプリ/APIからは呼び出されないはずの処理です。")
      case _: ProjectActivityGitRepositoryCreatedContent =>
        throw new UnsupportedOperationException("アプリ/APIからは呼び出されないはずの処理です。")
      case c: ProjectActivityIssueMultiUpdateContent =>
        ProjectActivityIssueMultiUpdateContentWrites.writes(c).toString
      case c: ProjectActivityEditMemberContent =>
        ProjectActivityEditMemberContentWrites.writes(c).toString
      case c: ProjectActivityGroupedEditMemberContent =>
        ProjectActivityGroupedEditMemberContentWrites.writes(c).toString
      case c: ProjectActivityPullRequestContent =>
        ProjectActivityPullRequestContentWrites.writes(c).toString
      case c: ProjectActivityVersionContent =>
        ProjectActivityVersionContentWrites.writes(c).toString
      case c: ProjectActivityVersionUpdatedContent =>
        ProjectActivityVersionUpdatedContentWrites.writes(c).toString
      case c: ProjectActivityProjectGroupContent =>
        ProjectActivityProjectGroupContentWrites.writes(c).toString
      case c: UnknownContent =>
        // Unknown content is stored as its existing json text. It goes through escaping like the
        // rest, so an already-escaped string would be escaped a second time.
        c.json
    })
  }

  /**
   * "&" must be replaced first, or the "&" in entities produced by later steps would be escaped
   * again ("<" would end up as "&amp;lt;"). Only a backslash-quote is turned into "&quot;", which
   * is how a quote appears inside a JSON string value. The bare quotes around keys and strings
   * stay, so the result still parses as JSON. For example, {"a":"x\"<"} becomes
   * {"a":"x&quot;&lt;"}.
   */
  def escapeHtml(input: String): String = {
    // Escaping is not idempotent: running it twice turns "&" into "&amp;amp;". Each write must
    // therefore escape exactly once, matched by a single unescape on read.
    input
      .replace("&", "&amp;")
      .replace("<", "&lt;")
      .replace(">", "&gt;")
      .replace("\\\"", "&quot;")
      .replace("'", "&#39;")
  }

  /**
   * "&amp;" must be undone last. Original text "&lt;" is stored as "&amp;lt;". Undoing "&lt;"
   * first leaves it untouched, and undoing "&amp;" afterwards gives back "&lt;". In the other
   * order it would wrongly become "<". "&quot;" is restored to a backslash-quote so the text
   * parses back to the original JSON.
   */
  def unescapeHtml(input: String): String = {
    // Any entity text in the input is rewritten, not only text that `escapeHtml` produced. For
    // example, a stored "&gt;" always comes back as ">".
    input
      .replace("&lt;", "<")
      .replace("&gt;", ">")
      .replace("&quot;", "\\\"")
      .replace("&#39;", "'")
      .replace("&amp;", "&")
  }

}
