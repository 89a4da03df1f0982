/*
 * Stores and loads a project's Subversion settings by running blocking SubversionDao calls inside
 * Futures on the dbOperations execution context from the injected Contexts. A lookup by project
 * maps any found record to the domain setting. add builds the row from the setting's fields and
 * returns the setting rebuilt from the created record. update converts the setting back to a
 * record and saves it.
 */
package backlog.port.adapter.persistence

import javax.inject._

import backlog.domain.model.project.ProjectId
import backlog.domain.model.subversion.SubversionSetting
import backlog.domain.model.subversion.SubversionSettingRepository
import backlog.port.adapter.persistence.mysql.SubversionDao
import backlog.port.adapter.persistence.record.SubversionRecord
import backlog.support.Contexts
import backlog.support.IOContext

import scala.concurrent.Future

class SubversionSettingRepositoryOnDB @Inject()(contexts: Contexts) extends SubversionSettingRepository {

  override def optOfProject(projectId: ProjectId)(implicit io: IOContext): Future[Option[SubversionSetting]] = {
    Future {
      SubversionDao.findByProjectId(projectId.value).map(SubversionRecord.toSubversion)
    }(contexts.dbOperations)
  }

  override def add(subversion: SubversionSetting)(implicit io: IOContext): Future[SubversionSetting] = {
    Future {
      // The result is rebuilt from the record the DAO returns rather than taken from the argument,
      // so the caller gets what was stored.
      SubversionRecord
        .toSubversion(
          SubversionDao.create(
            projectId = subversion.projectId.value,
            typeId = subversion.subversionType.id,
            url = subversion.url,
            svnUser = subversion.svnUser,
            svnPassword = subversion.svnPassword,
            commitIssueUpdate = subversion.commitIssueUpdate,
            createdUserId = subversion.createdUserId.map(_.value),
            created = subversion.created,
            updatedUserId = subversion.updatedUserId.map(_.value),
            updated = subversion.updated
          ))
    }(contexts.dbOperations)
  }

  override def update(subversion: SubversionSetting)(implicit io: IOContext): Future[SubversionSetting] = {
    Future {
      // The value returned by save is discarded, and the Future completes with the input setting
      // unchanged.
      SubversionDao.save(SubversionRecord.toRecord(subversion))
      subversion
    }(contexts.dbOperations)
  }
}
