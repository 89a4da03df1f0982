/*
 * Declares the asynchronous store of project versions and milestones, both of which use the
 * Version type. Versions are read by id, by several ids, by project or by issue. An
 * active-milestone query takes two dates, and the store adds, updates and removes versions.
 */
package backlog.domain.model.project

import java.time.LocalDate

import scala.concurrent.Future

import backlog.domain.model.issue.IssueId
import backlog.support.IOContext

trait VersionRepository {
  def versionOfId(projectId: ProjectId, versionId: VersionId)(implicit io: IOContext): Future[Version]
  def allVersionsOfId(projectId: ProjectId, ids: Seq[VersionId])(implicit io: IOContext): Future[List[Version]]
  def allVersionsOfProjectId(projectId: ProjectId)(implicit io: IOContext): Future[List[Version]]
  /**
   * Milestones and versions of an issue come from separate methods, although both return Version.
   */
  def allMilestonesOfIssueId(issueId: IssueId)(implicit io: IOContext): Future[List[Version]]
  def allVersionsOfIssueId(issueId: IssueId)(implicit io: IOContext): Future[List[Version]]
  def allActiveMilestonesOfProject(projectId: ProjectId, startDate: LocalDate, reverseBufferDate: LocalDate)(implicit io: IOContext): Future[List[Version]]
  def add(version: Version)(implicit io: IOContext): Future[Version]
  def update(version: Version)(implicit io: IOContext): Future[Version]
  def remove(versionId: VersionId)(implicit io: IOContext): Future[Unit]
}
