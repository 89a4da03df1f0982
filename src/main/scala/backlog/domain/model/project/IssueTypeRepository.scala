/*
 * Declares the asynchronous store of a project's issue types. One is read by project and id, or
 * all are read for a project, and the store adds, updates and removes them.
 */
package backlog.domain.model.project

import scala.concurrent.Future

import backlog.support.IOContext

trait IssueTypeRepository {
  def issueTypeOfId(projectId: ProjectId, issueTypeId: IssueTypeId)(implicit io: IOContext): Future[IssueType]
  def allIssueTypesOfProjectId(projectId: ProjectId)(implicit io: IOContext): Future[List[IssueType]]
  def add(issueType: IssueType)(implicit io: IOContext): Future[IssueType]
  def update(issueType: IssueType)(implicit io: IOContext): Future[IssueType]
  def remove(issueType: IssueType)(implicit io: IOContext): Future[Unit]
}
