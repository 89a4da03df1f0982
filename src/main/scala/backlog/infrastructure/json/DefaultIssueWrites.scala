/*
 * Converts issue-related values into Play JSON objects for API responses, each writer taking the
 * requesting user's context implicitly. Nested fields such as users, changelogs, custom field
 * values and stars are serialized by implicit writers in scope, so IssueWrites and CommentWrites
 * lean on the smaller writers declared beside them. The context decides two things here: whether
 * shared files appear on an issue, and the localized names shown for status, priority and
 * resolution in changelog entries. Every timestamp goes through toIso8601Format.
 */
package backlog.infrastructure.json

import backlog.application.api.issue.{ CommentJson, IssueJson, UserRecentIssueJson }
import backlog.domain.model.UserContext
import backlog.domain.model.issue._
import backlog.domain.model.space.Role
import play.api.libs.json.{ JsObject, Json }

object DefaultIssueWrites {
  import DateFormat._
  import JsonConverter._
  import DefaultSpaceWrites._
  import DefaultProjectWrites._
  import DefaultCustomFieldValueWrites._
  import DefaultStarWrites._
  import DefaultNotifiedUserWrites._

  /**
   * Writes the attachment's id, name, size, creator and creation time.
   */
  implicit object AttachmentWrites extends WritesWithContext[Attachment] {
    override def writes(o: Attachment)(implicit ctx: UserContext) =
      Json.obj(
        "id"          -> o.id.value,
        "name"        -> o.name,
        "size"        -> o.size,
        "createdUser" -> o.createdUser,
        "created"     -> toIso8601Format(o.created)
      )
  }

  implicit object IssueWrites extends WritesWithContext[IssueJson] {
    override def writes(o: IssueJson)(implicit ctx: UserContext): JsObject = {
      // Shared files are only visible to admins and developers
      val sharedFiles = ctx.user.role match {
        // Admins and developers see the list as given; any other role gets Nil, so the
        // "sharedFiles" key is still written but its list is empty.
        case Role.Admin | Role.Developer => o.sharedFiles
        case _                           => Nil
      }

      // Hours are rebuilt from their decimal string form and rounded to two places with half-even
      // rounding, so 2.125 becomes 2.12 and 2.135 becomes 2.14; a None stays None. The "versions"
      // key is filled from the issue's version field.
      Json.obj(
        "id"             -> o.issue.id.value,
        "projectId"      -> o.issue.projectId.value,
        "issueKey"       -> o.issue.issueKey.toString,
        "keyId"          -> o.issue.keyId,
        "issueType"      -> o.issue.issueType,
        "summary"        -> o.issue.summary,
        "description"    -> o.issue.description,
        "resolution"     -> o.issue.resolution,
        "priority"       -> o.issue.priority,
        "status"         -> o.issue.status,
        "assignee"       -> o.issue.assignee,
        "category"       -> o.issue.category,
        "versions"       -> o.issue.version,
        "milestone"      -> o.issue.milestone,
        "startDate"      -> o.issue.startDate.map(toIso8601Format),
        "dueDate"        -> o.issue.dueDate.map(toIso8601Format),
        "estimatedHours" -> o.issue.estimatedHours.map(BigDecimal.decimal(_).setScale(2, BigDecimal.RoundingMode.HALF_EVEN)),
        "actualHours"    -> o.issue.actualHours.map(BigDecimal.decimal(_).setScale(2, BigDecimal.RoundingMode.HALF_EVEN)),
        "parentIssueId"  -> o.issue.parentIssueId.map(_.value),
        "createdUser"    -> o.issue.createdUser,
        "created"        -> toIso8601Format(o.issue.created),
        "updatedUser"    -> o.issue.updatedUser,
        "updated"        -> toIso8601Format(o.issue.updated),
        "customFields"   -> o.issue.customFieldValues,
        "attachments"    -> o.attachments,
        "sharedFiles"    -> sharedFiles,
        "stars"          -> o.stars
      )
    }
  }

  /**
   * Writes only the id and name, a lighter form than AttachmentWrites.
   */
  implicit object AttachmentInfoWrites extends WritesWithContext[AttachmentInfo] {
    override def writes(o: AttachmentInfo)(implicit ctx: UserContext) =
      Json.obj(
        "id"   -> o.id.value,
        "name" -> o.name
      )
  }

  /**
   * Writes custom field info, which ChangeLogWrites sends out under the "attributeInfo" key.
   */
  implicit object AttributeInfoWrites extends WritesWithContext[CustomFieldInfo] {
    override def writes(o: CustomFieldInfo)(implicit ctx: UserContext) =
      Json.obj(
        "id"     -> o.id.value,
        "typeId" -> o.typeId
      )
  }

  implicit object NotificationInfoWrites extends WritesWithContext[NotificationInfo] {
    override def writes(o: NotificationInfo)(implicit ctx: UserContext) =
      Json.obj(
        "type" -> o.typeText
      )
  }

  implicit object ChangeLogWrites extends WritesWithContext[Changelog] {
    import backlog.domain.model.project._

    /**
     * Only newValue and originalValue are translated; each goes through translateValue together
     * with this entry's field name.
     */
    override def writes(o: Changelog)(implicit ctx: UserContext) =
      Json.obj(
        "field"            -> o.field,
        "newValue"         -> o.newValue.map(translateValue(o.field, _)),
        "originalValue"    -> o.originalValue.map(translateValue(o.field, _)),
        "attachmentInfo"   -> o.attachmentInfo,
        "attributeInfo"    -> o.customFieldInfo,
        "notificationInfo" -> o.notificationInfo
      )

    /**
     * Turns a stored value into display text: for status, priority and resolution it resolves the
     * value with the project model's nameOf, then localizes that name through ctx.messages. Any
     * other field, such as "summary", returns the value unchanged.
     */
    def translateValue(field: String, value: String)(implicit ctx: UserContext) = {
      // An empty value is returned at once, so nameOf is never called on an empty string.
      if (value.isEmpty) value
      else
        field match {
          case "status"     => ctx.messages.statusName(Status.nameOf(value))
          case "priority"   => ctx.messages.priorityName(Priority.nameOf(value))
          case "resolution" => ctx.messages.resolutionName(Resolution.nameOf(value))
          case _            => value
        }
    }
  }

  /**
   * Writes the comment's changelog through ChangeLogWrites, so its status, priority and resolution
   * values reach the client already localized.
   */
  implicit object CommentWrites extends WritesWithContext[CommentJson] {
    override def writes(o: CommentJson)(implicit ctx: UserContext) =
      Json.obj(
        "id"            -> o.comment.id.value,
        "content"       -> o.comment.content,
        "changeLog"     -> o.comment.changelog,
        "createdUser"   -> o.comment.createdUser,
        "created"       -> toIso8601Format(o.comment.created),
        "updated"       -> toIso8601Format(o.comment.updated),
        "stars"         -> o.stars,
        "notifications" -> o.notifications
      )
  }

  /**
   * The "updated" time is taken from the user's recent-issue record, not from the issue itself.
   */
  implicit object UserRecentIssueWrites extends WritesWithContext[UserRecentIssueJson] {
    override def writes(o: UserRecentIssueJson)(implicit ctx: UserContext) =
      Json.obj("issue" -> o.issue, "updated" -> toIso8601Format(o.userRecentIssue.updated))
  }
}
