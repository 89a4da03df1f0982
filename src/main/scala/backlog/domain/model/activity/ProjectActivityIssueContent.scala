package backlog.domain.model.activity

import org.joda.time.LocalDate

import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.{ Priority, Resolution, Status }

/**
 * Content of an issue update, comment or notification: the issue as it was, with the comment and
 * the changed fields. The dates are Joda dates, as its stored form is read.
 */
case class ProjectActivityIssueContent(
    id: IssueId,
    keyId: Int,
    summary: String,
    description: String,
    issueType: Option[IssueTypeSnapshot],
    resolution: Option[Resolution],
    priority: Option[Priority],
    status: Option[Status],
    assignee: Option[UserSnapshot],
    category: Seq[CategorySnapshot],
    versions: Seq[VersionSnapshot],
    milestone: Seq[VersionSnapshot],
    startDate: Option[LocalDate],
    dueDate: Option[LocalDate],
    estimatedHours: Option[Float],
    actualHours: Option[Float],
    parentIssueId: Option[IssueId],
    customFields: Seq[CustomFieldValueSnapshot],
    comment: Option[CommentSnapshot],
    changes: Seq[Change],
    attachments: Seq[AttachmentSnapshot],
    sharedFiles: Seq[SharedFileSnapshot],
    diff: Option[String]
) extends ProjectActivityContent {

  override def linkedIssueIds: Seq[IssueId] = Seq(id)
}
