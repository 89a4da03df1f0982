/*
 * Records the changes made along with a comment, one Changelog per changed field, with optional
 * details for attachments, custom fields, notifications and commits.
 */
package backlog.domain.model.issue

import backlog.domain.model.customfield.definition.CustomFieldId

/** One changed field of an issue, as recorded on a comment. */
case class Changelog(
  field: String,
  newValue: Option[String],
  originalValue: Option[String],
  attachmentInfo: Option[AttachmentInfo],
  customFieldInfo: Option[CustomFieldInfo],
  notificationInfo: Option[NotificationInfo],
  commitInfo: Option[CommitInfo]
)

object Changelog {
  /**
   * Changelog.field holds this text for assignee changes, so compare against the constant rather
   * than spelling the word out.
   */
  val fieldAssignee = "assigner"
}

case class AttachmentInfo(id: AttachmentId, name: String)

/**
 * typeId is the custom field's type as a bare Int, not a CustomFieldType.
 */
case class CustomFieldInfo(id: CustomFieldId, typeId: Int)

case class NotificationInfo(typeText: String)

case class CommitInfo(
  projectId: Int,
  projectKey: String,
  repoType: String,
  revision: String,
  repoName: Option[String],
  refname: Option[String]
)
