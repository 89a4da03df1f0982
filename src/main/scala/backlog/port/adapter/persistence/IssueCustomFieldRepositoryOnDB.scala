/*
 * Looks up and deletes issue custom field values through IssueAttributeDao, running each call in a
 * Future on contexts.dbOperations.
 */
package backlog
package port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.customfield.definition.CustomFieldId
import backlog.domain.model.customfield.value.IssueCustomFieldRepository
import backlog.domain.model.issue.IssueId
import backlog.port.adapter.persistence.mysql.{ IssueAttributeDao => Dao }
import backlog.support.{ Contexts, IOContext }

import scala.concurrent.Future

class IssueCustomFieldRepositoryOnDB @Inject() (contexts: Contexts) extends IssueCustomFieldRepository {

  override def issueIdsOfCustomFieldId(customFieldId: CustomFieldId)(implicit io: IOContext): Future[List[IssueId]] = Future {
    // Each raw id from the DAO is wrapped with the IssueId constructor, so an empty DAO result
    // gives an empty list.
    Dao.findIssueIdByAttributeId(customFieldId.value).map(IssueId)
  }(contexts.dbOperations)

  /**
   * Any exception from the DAO surfaces as a failed Future instead of being thrown to the caller.
   */
  override def removeByIssue(issueId: IssueId)(implicit io: IOContext): Future[Unit] = Future {
    Dao.destroyByIssueId(issueId.value)
  }(contexts.dbOperations)
}
