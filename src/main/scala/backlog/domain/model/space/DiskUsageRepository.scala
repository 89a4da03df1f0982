/*
 * Declares the asynchronous store of per-project disk usage rows, one per project and
 * DiskUsageType. Space totals come back as a Long, either overall or for one type. Project rows
 * are listed for one or many projects, read as an Option, added, updated, or cleared per project
 * and type.
 */
package backlog.domain.model.space

import scala.concurrent.Future

import backlog.domain.model.project.ProjectId
import backlog.support.IOContext

trait DiskUsageRepository {
  def spaceUsage(spaceId: SpaceId)(implicit io: IOContext): Future[Long]
  def spaceUsageOf(spaceId: SpaceId, typeId: DiskUsageType)(implicit io: IOContext): Future[Long]
  def allDiskUsagesOfProjectId(projectId: ProjectId)(implicit io: IOContext): Future[List[DiskUsage]]
  def allDiskUsagesOfProjectIds(projectIds: Seq[ProjectId])(implicit io: IOContext): Future[List[DiskUsage]]
  def optDiskUsagesOfProject(projectId: ProjectId, diskUsageType: DiskUsageType)(implicit io: IOContext): Future[Option[DiskUsage]]
  def add(diskUsage: DiskUsage)(implicit io: IOContext): Future[DiskUsage]
  def update(diskUsage: DiskUsage)(implicit io: IOContext): Future[DiskUsage]
  def clearDiskUsageOfProjectAndType(projectId: ProjectId, diskUsageType: DiskUsageType)(implicit io: IOContext): Future[Unit]
}
