/*
 * Turns webhook data into Play JSON: a fired webhook event with its project, activity content,
 * notifications and creator, and a webhook's own settings. The event writer hands its content to a
 * private writer that picks the concrete content type at runtime and passes it to a per-type
 * writer. Those writers rely on nested implicit writers for the smaller snapshots they hold, such
 * as issue types, users, versions, attachments and custom field values. The two public top-level
 * writers take an implicit UserContext, which stays in scope while the project and user values
 * inside them are converted by writers imported from sibling objects.
 */
package backlog
package infrastructure.json

import java.time.format.DateTimeFormatter
import java.time.LocalDate
import play.api.libs.json._
import domain.model.UserContext
import domain.model.activity._
import domain.model.customfield.definition.ListItem
import application.api.webhook.WebhookJson
import application.job.WebhookEvent

/**
 * The imports bring the project, notified-user and user writers into implicit scope, so Json.obj
 * can convert those fields inside the two public writers without naming a writer.
 */
object DefaultWebhookWrites {
  import DefaultProjectWrites.ProjectWrites
  import DefaultNotifiedUserWrites.NotifiedUserWrites
  import DefaultSpaceWrites.UserWrites
  import JsonConverter._

  // Shared layout of a custom field value; subclasses only render the "value" part.
  private abstract class AbstractCustomFieldValueSnapshotJson[T <: CustomFieldValueSnapshot] extends Writes[T] {
    /**
     * The Radio and CheckBox writers replace this method so they can add an "otherValue" key.
     * Every other custom field writer keeps this four-key shape and only supplies valueJson.
     */
    override def writes(o: T) = Json.obj(
      "id" -> o.customFieldId.value,
      "fieldTypeId" -> o.fieldType.id,
      "field" -> o.field,
      "value" -> valueJson(o)
    )

    /**
     * Each concrete writer turns its own typed value into JSON here. The date writer formats its
     * date before converting it, and the others pass their value straight to Json.toJson.
     */
    protected def valueJson(o: T): JsValue
  }

  /**
   * This writer is implicit and private, and WebhookEventWrites finds it through implicit
   * resolution when it converts event.content. The nested writers declared inside can be resolved
   * only from within this object.
   */
  private implicit object ProjectActivityContentJson extends Writes[ProjectActivityContent] {
    /**
     * java.time formatters are immutable, so one shared instance serves every call. The pattern
     * pads month and day to two digits, so month 3 and day 5 come out as 03 and 05.
     */
    private val LocalDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    private def toLocalDateFormat(date: LocalDate): String = {
      LocalDateFormat.format(date)
    }

    private implicit object IssueTypeWrites extends Writes[IssueTypeSnapshot] {
      def writes(o: IssueTypeSnapshot) = {
        // A missing display order is written as -1, so the key always holds a number and never
        // null. The category and version writers below follow the same rule.
        val displayOrder = o.displayOrder.getOrElse(-1)
        Json.obj(
          "id" -> o.id.value,
          "projectId" -> o.projectId.value,
          "name" -> o.name,
          "color" -> o.color,
          "displayOrder" -> displayOrder
        )
      }
    }

    private implicit object ResolutionWrites extends Writes[domain.model.project.Resolution] {
      override def writes(o: domain.model.project.Resolution) = Json.obj(
        "id" -> o.id,
        "name" -> o.name
      )
    }

    private implicit object PriorityWrites extends Writes[domain.model.project.Priority] {
      override def writes(o: domain.model.project.Priority) = Json.obj(
        "id" -> o.id,
        "name" -> o.name
      )
    }

    private implicit object StatusWrites extends Writes[domain.model.project.Status] {
      override def writes(o: domain.model.project.Status) = Json.obj(
        "id" -> o.id,
        "name" -> o.name
      )
    }

    private implicit object LanguageWrites extends Writes[domain.model.space.Language] {
      /**
       * A language is written as a bare JSON string rather than as an object, and this writer
       * supplies the "lang" value of a user snapshot.
       */
      override def writes(o: domain.model.space.Language): JsValue = new JsString(o.value)
    }

    private implicit object UserSnapshotWrites extends Writes[UserSnapshot] {
      /**
       * The role is flattened to its value under "roleType", and "lang" goes through the language
       * writer above.
       */
      override def writes(o: UserSnapshot): JsValue = Json.obj(
        "id" -> o.id.value,
        "userId" -> o.userId,
        "name" -> o.name,
        "roleType" -> o.role.value,
        "lang" -> o.lang
      )
    }

    private implicit object CategorySnapshotWrites extends Writes[CategorySnapshot] {
      override def writes(o: CategorySnapshot) = {
        val displayOrder = o.displayOrder.getOrElse(-1)
        Json.obj(
          "id" -> o.id.value,
          "name" -> o.name,
          "displayOrder" -> displayOrder
        )
      }
    }

    private implicit object VersionSnapshotWrites extends Writes[VersionSnapshot] {
      override def writes(o: VersionSnapshot) = {
        val displayOrder = o.displayOrder.getOrElse(-1)
        // The start and release due dates are optional, and each one is formatted as yyyy-MM-dd
        // only when it is present.
        Json.obj(
          "id" -> o.id.value,
          "projectId" -> o.projectId.value,
          "name" -> o.name,
          "description" -> o.description,
          "startDate" -> o.startDate.map(toLocalDateFormat),
          "releaseDueDate" -> o.releaseDueDate.map(toLocalDateFormat),
          "archived" -> o.archived,
          "displayOrder" -> displayOrder
        )
      }
    }

    /**
     * Only the id, file name and size of an attachment go into the payload.
     */
    protected implicit object AttachmentSnapshotWrites extends Writes[AttachmentSnapshot] {
      override def writes(o: AttachmentSnapshot) = Json.obj(
        "id" -> o.id.value,
        "name" -> o.name,
        "size" -> o.size
      )
    }

    protected implicit object SharedFileSnapshotWrites extends Writes[SharedFileSnapshot] {
      override def writes(o: SharedFileSnapshot) = Json.obj(
        "id" -> o.id.value,
        "dir" -> o.dir,
        "name" -> o.name,
        "size" -> o.size
      )
    }

    protected implicit object CommentSnapshotWrites extends Writes[CommentSnapshot] {
      override def writes(o: CommentSnapshot) = Json.obj(
        "id" -> o.id.value,
        "content" -> o.content
      )
    }

    /**
     * These change keys mix snake_case ("new_value", "old_value") with a "type" key taken from
     * fieldType. Payload readers match on exactly these names.
     */
    protected implicit object ChangeWrites extends Writes[Change] {
      override def writes(o: Change) = Json.obj(
        "field" -> o.field,
        "new_value" -> o.newValue,
        "old_value" -> o.oldValue,
        "type" -> o.fieldType
      )
    }

    protected implicit object WikiAttachmentSnapshotWrites extends Writes[WikiAttachmentSnapshot] {
      override def writes(o: WikiAttachmentSnapshot) = Json.obj(
        "id" -> o.id.value,
        "name" -> o.name,
        "size" -> o.size
      )
    }

    protected implicit object NulabAccountSnapshotWrites extends Writes[NulabAccountSnapshot] {
      override def writes(o: NulabAccountSnapshot): JsValue = {
        // A missing name or unique id becomes an empty string rather than null, while nulabId is
        // written as it stands.
        val name     = o.name.getOrElse("")
        val uniqueId = o.uniqueId.getOrElse("")
        Json.obj(
          "name" -> name,
          "uniqueId" -> uniqueId,
          "nulabId" -> o.nulabId
        )
      }
    }

    protected implicit object ProjectMemberSnapshotWrites extends Writes[ProjectMemberSnapshot] {
      override def writes(o: ProjectMemberSnapshot): JsValue = {
        // The nested account object is produced by whichever implicit writer matches its type at
        // compile time.
        val account = o.nulabAccount
        Json.obj(
          "id" -> o.id.value,
          "name" -> o.name,
          "nulabAccount" -> account
        )
      }
    }

    /**
     * Unlike most writers here, this one is public. The item's label goes out under the key "name"
     * and not under "label".
     */
    implicit object ListItemWrites extends Writes[ListItem] {
      def writes(o: ListItem) = Json.obj(
        "id" -> o.id,
        "name" -> o.label,
        "displayOrder" -> o.displayOrder
      )
    }

    private implicit object InputTextValueSnapshotWrites extends AbstractCustomFieldValueSnapshotJson[InputTextValueSnapshot] {
      override protected def valueJson(o: InputTextValueSnapshot) = Json.toJson(o.value)
    }

    private implicit object TextAreaValueSnapshotWrites extends AbstractCustomFieldValueSnapshotJson[TextAreaValueSnapshot] {
      override protected def valueJson(o: TextAreaValueSnapshot) = Json.toJson(o.value)
    }

    private implicit object NumericValueSnapshotWrites extends AbstractCustomFieldValueSnapshotJson[NumericValueSnapshot] {
      override protected def valueJson(o: NumericValueSnapshot) = Json.toJson(o.value)
    }

    private implicit object DateValueSnapshotWrites extends AbstractCustomFieldValueSnapshotJson[DateValueSnapshot] {
      /**
       * The optional date is formatted to a yyyy-MM-dd string before conversion, so a present date
       * becomes a string and not a structured date.
       */
      override protected def valueJson(o: DateValueSnapshot) = Json.toJson(o.value.map(toLocalDateFormat))
    }

    private implicit object SingleListValueSnapshotWrites extends AbstractCustomFieldValueSnapshotJson[SingleListValueSnapshot] {
      override protected def valueJson(o: SingleListValueSnapshot) = Json.toJson(o.value)
    }

    private implicit object MultiListValueSnapshotWrites extends AbstractCustomFieldValueSnapshotJson[MultiListValueSnapshot] {
      override protected def valueJson(o: MultiListValueSnapshot) = Json.toJson(o.value)
    }

    private implicit object RadioValueSnapshotWrites extends AbstractCustomFieldValueSnapshotJson[RadioValueSnapshot] {
      /**
       * This writer repeats the four base keys and adds "otherValue" from o.other. Any change to
       * the base layout has to be copied here and into the CheckBox writer by hand.
       */
      override def writes(o: RadioValueSnapshot) = Json.obj(
        "id" -> o.customFieldId.value,
        "fieldTypeId" -> o.fieldType.id,
        "field" -> o.field,
        "value" -> valueJson(o),
        "otherValue" -> o.other
      )
      override protected def valueJson(o: RadioValueSnapshot) = Json.toJson(o.value)
    }

    private implicit object CheckBoxValueSnapshotWrites extends AbstractCustomFieldValueSnapshotJson[CheckBoxValueSnapshot] {
      /**
       * Like the Radio writer, this one restates the base layout so it can append "otherValue".
       */
      override def writes(o: CheckBoxValueSnapshot) = Json.obj(
        "id" -> o.customFieldId.value,
        "fieldTypeId" -> o.fieldType.id,
        "field" -> o.field,
        "value" -> valueJson(o),
        "otherValue" -> o.other
      )
      override protected def valueJson(o: CheckBoxValueSnapshot) = Json.toJson(o.value)
    }

    private implicit object CustomFieldValueSnapshotJson extends Writes[CustomFieldValueSnapshot] {
      /**
       * The "customFields" sequences hold values of the base type, so they need a writer for that
       * type, and this one picks the concrete writer by runtime type. The match has no default
       * case, so a subtype not listed here raises a MatchError.
       */
      override def writes(o: CustomFieldValueSnapshot): JsValue = o match {
        case v: InputTextValueSnapshot   => InputTextValueSnapshotWrites.writes(v)
        case v: TextAreaValueSnapshot    => TextAreaValueSnapshotWrites.writes(v)
        case v: NumericValueSnapshot     => NumericValueSnapshotWrites.writes(v)
        case v: DateValueSnapshot        => DateValueSnapshotWrites.writes(v)
        case v: SingleListValueSnapshot  => SingleListValueSnapshotWrites.writes(v)
        case v: MultiListValueSnapshot   => MultiListValueSnapshotWrites.writes(v)
        case v: RadioValueSnapshot       => RadioValueSnapshotWrites.writes(v)
        case v: CheckBoxValueSnapshot    => CheckBoxValueSnapshotWrites.writes(v)
      }
    }

    /**
     * Created-issue content carries the issue's fields, custom fields and attachments. It has no
     * shared files, diff, comment or change list, unlike the general issue writer below.
     */
    private implicit object ProjectActivityIssueCreatedContentWrites extends Writes[ProjectActivityIssueCreatedContent] {
      def writes(o: ProjectActivityIssueCreatedContent) = Json.obj(
        "id" -> o.id.value,
        "key_id" -> o.keyId,
        "summary" -> o.summary,
        "description" -> o.description,
        "issueType" -> o.issueType,
        "resolution" -> o.resolution,
        "priority" -> o.priority,
        "status" -> o.status,
        "assignee" -> o.assignee,
        "category" -> o.category,
        "versions" -> o.versions,
        "milestone" -> o.milestone,
        "startDate" -> o.startDate,
        "dueDate" -> o.dueDate,
        "estimatedHours" -> o.estimatedHours,
        "actualHours" -> o.actualHours,
        "parentIssueId" -> o.parentIssueId.map(_.value),
        "customFields" -> o.customFields,
        "attachments" -> o.attachments
      )
    }

    /**
     * This writer holds the same issue fields as the created-issue writer and adds "shared_files",
     * "diff", "comment" and "changes". Comments and changes go through CommentSnapshotWrites and
     * ChangeWrites.
     */
    private implicit object ProjectActivityIssueContentWrites extends Writes[ProjectActivityIssueContent] {
      def writes(o: ProjectActivityIssueContent) = Json.obj(
        "id" -> o.id.value,
        "key_id" -> o.keyId,
        "summary" -> o.summary,
        "description" -> o.description,
        "issueType" -> o.issueType,
        "resolution" -> o.resolution,
        "priority" -> o.priority,
        "status" -> o.status,
        "assignee" -> o.assignee,
        "category" -> o.category,
        "versions" -> o.versions,
        "milestone" -> o.milestone,
        "startDate" -> o.startDate,
        "dueDate" -> o.dueDate,
        "estimatedHours" -> o.estimatedHours,
        "actualHours" -> o.actualHours,
        "parentIssueId" -> o.parentIssueId.map(_.value),
        "customFields" -> o.customFields,
        "attachments" -> o.attachments,
        "shared_files" -> o.sharedFiles,
        "diff" -> o.diff,
        "comment" -> o.comment,
        "changes" -> o.changes
      )
    }

    /**
     * Deleted-issue content keeps only the id and the key id.
     */
    private implicit object ProjectActivityIssueDeletedContentWrites extends Writes[ProjectActivityIssueDeletedContent] {
      def writes(o: ProjectActivityIssueDeletedContent) = Json.obj(
        "id" -> o.id.value,
        "key_id" -> o.keyId
      )
    }

    /**
     * A pull request comment is reduced to its id and text, the same shape as an issue comment.
     */
    private implicit object PullRequestCommentSnapshotWrites extends Writes[PullRequestCommentSnapshot] {
      def writes(o: PullRequestCommentSnapshot) = Json.obj(
        "id" -> o.id.value,
        "content" -> o.content
      )
    }

    /**
     * Pull request changes use the same snake_case keys as issue changes but leave out "type".
     */
    private implicit object PullRequestChangeWrites extends Writes[PullRequestChange] {
      def writes(o: PullRequestChange) = Json.obj(
        "field" -> o.field,
        "new_value" -> o.newValue,
        "old_value" -> o.oldValue
      )
    }

    /**
     * The repository is written as id, name and description only.
     */
    private implicit object GitRepositorySnapshotWrites extends Writes[GitRepositorySnapshot] {
      def writes(o: GitRepositorySnapshot) = Json.obj(
        "id" -> o.id.value,
        "name" -> o.name,
        "description" -> o.description
      )
    }

    /**
     * This is a short issue form (id, key id, summary, description) that pull request content
     * embeds under "issue".
     */
    private implicit object IssueSnapshotWrites extends Writes[IssueSnapshot] {
      def writes(o: IssueSnapshot) = Json.obj(
        "id" -> o.id.value,
        "key_id" -> o.keyId,
        "summary" -> o.summary,
        "description" -> o.description
      )
    }

    /**
     * The nested "comment", "changes", "issue" and "repository" values are converted by the pull
     * request, issue and repository writers declared above.
     */
    private implicit object ProjectActivityPullRequestContentWrites extends Writes[ProjectActivityPullRequestContent] {
      def writes(o: ProjectActivityPullRequestContent) = Json.obj(
        "id" -> o.id.value,
        "number" -> o.number,
        "summary" -> o.summary,
        "description" -> o.description,
        "diff" -> o.diff,
        "comment" -> o.comment,
        "changes" -> o.changes,
        "issue" -> o.issue,
        "repository" -> o.repository
      )
    }

    private implicit object ProjectActivityWikiContentWrites extends Writes[ProjectActivityWikiContent] {
      // The "version" field is left out entirely when the wiki has no version.
      def writes(o: ProjectActivityWikiContent): JsValue = {
        // The comparison is against None itself. The two branches list identical keys except
        // "version", so a new field must be added to both.
        if (o.version == None) Json.obj(
          "id" -> o.id.value,
          "name" -> o.name,
          "content" -> o.content,
          "diff" -> o.diff,
          "attachments" -> o.attachments,
          "sharedFiles" -> o.sharedFiles
        ) else Json.obj(
          "id" -> o.id.value,
          "name" -> o.name,
          "content" -> o.content,
          "diff" -> o.diff,
          "version" -> o.version,
          "attachments" -> o.attachments,
          "sharedFiles" -> o.sharedFiles
        )
      }
    }

    private implicit object ProjectActivityVersionContentWrites extends Writes[ProjectActivityVersionContent] {
      /**
       * These date keys are snake_case ("start_date", "reference_date"), while
       * VersionSnapshotWrites uses camelCase. Each date is formatted only when present.
       */
      def writes(o: ProjectActivityVersionContent) = Json.obj(
        "id" -> o.id.value,
        "name" -> o.name,
        "start_date" -> o.startDate.map(toLocalDateFormat),
        "reference_date" -> o.referenceDate.map(toLocalDateFormat),
        "description" -> o.description
      )
    }

    private implicit object VersionChangeWrites extends Writes[VersionChange] {
      def writes(o: VersionChange) = Json.obj(
        "field" -> o.field,
        "new_value" -> o.newValue,
        "old_value" -> o.oldValue
      )
    }

    /**
     * Version update content carries only the id, the name and its list of changes, each written
     * by VersionChangeWrites.
     */
    private implicit object ProjectActivityVersionUpdatedContentWrites extends Writes[ProjectActivityVersionUpdatedContent] {
      def writes(o: ProjectActivityVersionUpdatedContent) = Json.obj(
        "id" -> o.id.value,
        "name" -> o.name,
        "changes" -> o.changes
      )
    }

    /**
     * An activity fragment is reduced to its id and the raw value of its activity type.
     */
    private implicit object ProjectActivityFragmentWrites extends Writes[ProjectActivityFragment] {
      def writes(o: ProjectActivityFragment) = Json.obj(
        "id" -> o.id.value,
        "type" -> o.activityType.value
      )
    }

    private implicit object ProjectActivityEditMemberContentWrites extends Writes[ProjectActivityEditMemberContent] {
      override def writes(o: ProjectActivityEditMemberContent): JsValue = {
        // A missing comment becomes an empty string, so "comment" is always a string.
        val comment = o.comment.getOrElse("")
        Json.obj(
          "users" -> o.users,
          "group_project_activities" -> o.groupProjectActivities,
          "comment" -> comment
        )
      }
    }

    /**
     * The cases are tried from top to bottom, so a value matching more than one type is handled by
     * the first matching case. Any content type not listed here throws
     * UnsupportedOperationException with no message.
     */
    def writes(content: ProjectActivityContent) = content match {
      case a: ProjectActivityIssueCreatedContent   => ProjectActivityIssueCreatedContentWrites.writes(a)
      case a: ProjectActivityIssueContent          => ProjectActivityIssueContentWrites.writes(a)
      case a: ProjectActivityIssueDeletedContent   => ProjectActivityIssueDeletedContentWrites.writes(a)
      case a: ProjectActivityWikiContent           => ProjectActivityWikiContentWrites.writes(a)
      case a: ProjectActivityPullRequestContent    => ProjectActivityPullRequestContentWrites.writes(a)
      case a: ProjectActivityVersionContent        => ProjectActivityVersionContentWrites.writes(a)
      case a: ProjectActivityVersionUpdatedContent => ProjectActivityVersionUpdatedContentWrites.writes(a)
      case a: ProjectActivityEditMemberContent     => ProjectActivityEditMemberContentWrites.writes(a)
      case _ => throw new UnsupportedOperationException
    }
  }

  /**
   * Event content goes through the private dispatcher above, and "type" is the raw activity type
   * value. ctx is declared implicit so the imported project, notification and user writers can
   * receive it.
   */
  implicit object WebhookEventWrites extends WritesWithContext[WebhookEvent] {
    override def writes(event: WebhookEvent)(implicit ctx: UserContext) = {
      Json.obj(
        "id" -> event.id.value,
        "project" -> event.project,
        "type" -> event.activityType.value,
        "content" -> event.content,
        "notifications" -> event.notifications,
        "createdUser" -> event.createdUser,
        "created" -> DateFormat.toIso8601Format(event.created)
      )
    }
  }

  /**
   * This writes a webhook's stored settings rather than an event. "activityTypeIds" lists the raw
   * values of the subscribed events, and both timestamps use DateFormat.toIso8601Format. The
   * creating and updating users come from the WebhookJson wrapper, not from the webhook itself.
   */
  implicit object WebhookPayloadWrites extends WritesWithContext[WebhookJson] {
    override def writes(o: WebhookJson)(implicit ctx: UserContext) = Json.obj(
      "id" -> o.webhook.id.value,
      "name" -> o.webhook.name,
      "description" -> o.webhook.description,
      "hookUrl" -> o.webhook.hookUrl,
      "allEvent" -> o.webhook.allEvent,
      "activityTypeIds" -> o.webhook.events.map(_.value),
      "created" -> DateFormat.toIso8601Format(o.webhook.created),
      "createdUser" -> o.createdUser,
      "updated" -> DateFormat.toIso8601Format(o.webhook.updated),
      "updatedUser" -> o.updatedUser
    )
  }
}
