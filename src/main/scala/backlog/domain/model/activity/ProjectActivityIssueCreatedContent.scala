/*
 * Snapshot of a newly created issue. Unlike ProjectActivityIssueContent it has no comment,
 * changes, diff or shared files, and its dates are java.time rather than Joda.
 */
package backlog.domain.model.activity

import java.time.LocalDate

import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.{ Priority, Resolution, Status }

case class ProjectActivityIssueCreatedContent(
    issueId: IssueId,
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
    attachments: Seq[AttachmentSnapshot]
) extends ProjectActivityContent {

  /**
   * An alias, so code that reads id can treat this like the other issue contents.
   */
  def id: IssueId = issueId

  /**
   * There is always exactly one linked issue.
   */
  override def linkedIssueIds: Seq[IssueId] = Seq(issueId)
}
