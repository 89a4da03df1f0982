/*
 * Persistence contract for the per-project record of the highest issue key id: looked up by
 * project, and saved with add or update.
 */
package backlog.domain.model.issue

import backlog.domain.model.project.ProjectId
import backlog.support.IOContext

import scala.concurrent.Future

trait MaxIssueIdentityRepository {
  def optMaxIssueIdentityOfProject(projectId: ProjectId)(implicit io: IOContext): Future[Option[MaxIssueIdentity]]
  def add(maxIssueIdentity: MaxIssueIdentity)(implicit io: IOContext): Future[MaxIssueIdentity]
  def update(maxIssueIdentity: MaxIssueIdentity)(implicit io: IOContext): Future[MaxIssueIdentity]
}
