/*
 * Stores and reads disk-usage figures for spaces and projects by wrapping each blocking
 * DiskUsageDao call in a Future run on the dbOperations execution context from Contexts. The
 * IOContext each method takes implicitly is handed on explicitly to the DAO. Rows that come back
 * are mapped to DiskUsage with DiskUsageRecord.toDiskUsage. Writes go the other way: add passes
 * fields one by one to DiskUsageDao.create, while update converts the whole value with
 * DiskUsageRecord.toRecord.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject
import backlog.support.{Contexts, IOContext}
import scala.concurrent.Future
import backlog.port.adapter.persistence.mysql.DiskUsageDao
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space._
import backlog.port.adapter.persistence.record.DiskUsageRecord

class DiskUsageRepositoryOnDB @Inject()
(
  contexts: Contexts
  ) extends DiskUsageRepository {

  /**
   * The work runs on contexts.dbOperations, not on the caller's execution context, and any
   * exception from the DAO fails the returned Future instead of being thrown to the caller.
   */
  override def spaceUsage(spaceId: SpaceId)(implicit io: IOContext): Future[Long] = Future {
    DiskUsageDao.spaceUsage(spaceId.value)(io)
  }(contexts.dbOperations)

  override def spaceUsageOf(spaceId: SpaceId, typeId: DiskUsageType)(implicit io: IOContext): Future[Long] =
    Future {
      DiskUsageDao.spaceUsageOf(spaceId.value, typeId.id)(io)
    }(contexts.dbOperations)

  override def allDiskUsagesOfProjectId(projectId: ProjectId)(implicit io: IOContext): Future[List[DiskUsage]] = {
    Future {
      DiskUsageDao.findByProjectId(projectId.value)(io).map(DiskUsageRecord.toDiskUsage)
    }(contexts.dbOperations)
  }

  override def allDiskUsagesOfProjectIds(projectIds: Seq[ProjectId])(implicit io: IOContext)
  : Future[List[DiskUsage]] = {
    Future {
      DiskUsageDao.findByProjectIds(projectIds.map(_.value))(io).map(DiskUsageRecord.toDiskUsage)
    }(contexts.dbOperations)
  }

  override def optDiskUsagesOfProject(projectId: ProjectId, diskUsageType: DiskUsageType)
                                     (implicit io: IOContext): Future[Option[DiskUsage]] = Future {
    DiskUsageDao.find(projectId.value, diskUsageType.id)(io).map(DiskUsageRecord.toDiskUsage)
  }(contexts.dbOperations)

  override def add(diskUsage: DiskUsage)(implicit io: IOContext): Future[DiskUsage] = Future {
    DiskUsageDao.create(
      projectId = diskUsage.projectId.value,
      typeId = diskUsage.typeId.id,
      amount = diskUsage.amount,
      updated = diskUsage.updated
    )(io)
    // Returns the argument unchanged; the created row is not read back.
    diskUsage
  }(contexts.dbOperations)

  override def update(diskUsage: DiskUsage)(implicit io: IOContext): Future[DiskUsage] = Future {
    DiskUsageDao.save(DiskUsageRecord.toRecord(diskUsage))(io)
    diskUsage
  }(contexts.dbOperations)

  override def clearDiskUsageOfProjectAndType(projectId: ProjectId, diskUsageType: DiskUsageType)
                                             (implicit io: IOContext): Future[Unit] = Future {
    DiskUsageDao.clearByProjectIdAndType(projectId.value, diskUsageType.id)(io)
  }(contexts.dbOperations)

}
