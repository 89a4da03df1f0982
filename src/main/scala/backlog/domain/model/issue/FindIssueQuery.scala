package backlog.domain.model.issue

import java.time.LocalDate

import backlog.domain.model.customfield.CustomFieldQuery
import backlog.domain.model.project.{CategoryId, IssueTypeId, Priority, ProjectId, Resolution, Status, VersionId}
import backlog.domain.model.space.UserId
import backlog.support.Order

/**
 * The conditions of an issue search. Empty lists and None mean "no condition".
 * `orderIds`, when not empty, is the order of the results (from the custom field index);
 * `sortIndexName` is the index name of `sort`, resolved by the repository.
 */
case class FindIssueQuery(
  projectId: List[ProjectId] = Nil,
  issueTypeId: List[IssueTypeId] = Nil,
  categoryId: List[CategoryId] = Nil,
  versionId: List[VersionId] = Nil,
  milestoneId: List[VersionId] = Nil,
  status: List[Status] = Nil,
  priority: List[Priority] = Nil,
  assigneeId: List[UserId] = Nil,
  createdUserId: List[UserId] = Nil,
  resolution: List[Resolution] = Nil,
  createdFrom: Option[LocalDate] = None,
  createdTo: Option[LocalDate] = None,
  updatedFrom: Option[LocalDate] = None,
  updatedTo: Option[LocalDate] = None,
  startDateFrom: Option[LocalDate] = None,
  startDateTo: Option[LocalDate] = None,
  dueDateFrom: Option[LocalDate] = None,
  dueDateTo: Option[LocalDate] = None,
  parentChild: ParentChildIssueCondition = ParentChildIssueCondition.All,
  attachment: Option[Boolean] = None,
  sharedFile: Option[Boolean] = None,
  sort: IssueSort = IssueSort.SortUpdated,
  order: Order = Order.Descending,
  keyword: Option[String] = None,
  ids: List[IssueId] = Nil,
  parentIssueId: List[IssueId] = Nil,
  customFields: List[CustomFieldQuery] = Nil,
  offset: Option[Int] = None,
  count: Int = 20,
  orderIds: List[IssueId] = Nil,
  sortIndexName: String = ""
) {
  def isCustomFieldSort: Boolean = sort match {
    case IssueSort.SortCustomField(_) => true
    case _                            => false
  }
}
