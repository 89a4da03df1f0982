package backlog.domain.model.customfield.value

import scala.concurrent.Future

import backlog.domain.model.customfield.definition.CustomField
import backlog.domain.model.issue.IssueId
import backlog.support.IOContext

trait CustomFieldValueRepository {
  /** One value per given field, in the order of the fields; a field with nothing stored gets its empty value. */
  def allValuesOfIssue(issueId: IssueId, customFields: Seq[CustomField])(implicit io: IOContext): Future[List[CustomFieldValue]]
  def add(entity: CustomFieldValue, issueId: IssueId)(implicit io: IOContext): Future[CustomFieldValue]
}
