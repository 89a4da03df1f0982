/*
 * Reads, adds and updates a project's Subversion setting; optOfProject gives an Option, so a
 * project may have none. Calls return Futures under an implicit IOContext.
 */
package backlog.domain.model.subversion

import scala.concurrent.Future

import backlog.domain.model.project.ProjectId
import backlog.support.IOContext

trait SubversionSettingRepository {

  def optOfProject(projectId: ProjectId)(implicit io: IOContext): Future[Option[SubversionSetting]]

  def add(subversion: SubversionSetting)(implicit io: IOContext): Future[SubversionSetting]

  def update(subversion: SubversionSetting)(implicit io: IOContext): Future[SubversionSetting]
}
