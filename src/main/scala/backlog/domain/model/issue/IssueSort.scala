/*
 * Enumerates what an issue list can be sorted by: one case object for each built-in sort key, and
 * a case class for any custom field. Each value carries its key name in value, so code holding an
 * IssueSort can read the key without matching on the case.
 */
package backlog.domain.model.issue

import backlog.domain.model.customfield.definition.CustomFieldId

/** What issues are sorted by; `value` is the name of the sort key. */
sealed abstract class IssueSort(val value: String)

object IssueSort {
  case object SortIssueType extends IssueSort("issueType")
  case object SortCategory extends IssueSort("category")
  case object SortVersion extends IssueSort("version")
  case object SortMilestone extends IssueSort("milestone")
  case object SortSummary extends IssueSort("summary")
  case object SortStatus extends IssueSort("status")
  case object SortPriority extends IssueSort("priority")
  case object SortAttachment extends IssueSort("attachment")
  case object SortSharedFile extends IssueSort("sharedFile")
  case object SortCreated extends IssueSort("created")
  case object SortCreatedUser extends IssueSort("createdUser")
  case object SortUpdated extends IssueSort("updated")
  case object SortUpdatedUser extends IssueSort("updatedUser")
  case object SortAssignee extends IssueSort("assignee")
  case object SortStartDate extends IssueSort("startDate")
  case object SortDueDate extends IssueSort("dueDate")
  case object SortEstimatedHours extends IssueSort("estimatedHours")
  case object SortActualHours extends IssueSort("actualHours")
  case object SortChildIssue extends IssueSort("childIssue")
  /**
   * The key embeds the field id, so a field with id 12 gives customField_12; two instances with
   * the same id are equal as case classes.
   */
  case class SortCustomField(customFieldId: CustomFieldId) extends IssueSort(s"customField_${customFieldId.value}")
}
