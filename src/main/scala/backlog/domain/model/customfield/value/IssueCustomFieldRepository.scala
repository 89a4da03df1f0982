/*
 * Declares storage for issues' custom field data: finding the issues that hold a given field, and
 * removing all of one issue's data.
 */
package backlog.domain.model.customfield.value

import scala.concurrent.Future

import backlog.domain.model.customfield.definition.CustomFieldId
import backlog.domain.model.issue.IssueId
import backlog.support.IOContext

trait IssueCustomFieldRepository {
  def issueIdsOfCustomFieldId(customFieldId: CustomFieldId)(implicit io: IOContext): Future[List[IssueId]]
  def removeByIssue(issueId: IssueId)(implicit io: IOContext): Future[Unit]
}
