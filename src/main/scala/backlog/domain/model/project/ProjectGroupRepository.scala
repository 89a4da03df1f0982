/*
 * Declares the asynchronous store of group memberships of projects. Memberships are listed by
 * group id or for a list of project ids, and the store adds and updates them.
 */
package backlog.domain.model.project

import scala.concurrent.Future

import backlog.domain.model.group.GroupId
import backlog.support.IOContext

trait ProjectGroupRepository {
  def allProjectGroupsOfProject(groupId: GroupId)(implicit io: IOContext): Future[List[ProjectGroup]]
  def add(projectGroup: ProjectGroup)(implicit io: IOContext): Future[ProjectGroup]
  def update(projectGroup: ProjectGroup)(implicit io: IOContext): Future[ProjectGroup]
  def projectGroupsByProjectIds(projectIds: List[ProjectId])(implicit io: IOContext): Future[List[ProjectGroup]]
}
