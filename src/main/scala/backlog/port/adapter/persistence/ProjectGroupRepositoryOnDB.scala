/*
 * Reads and writes project groups through the MySQL DAOs, running each blocking DAO call inside a
 * Future on the contexts.dbOperations pool. The two read methods load project-party rows first.
 * They then query that party's user rows separately for every row before building each
 * ProjectGroup, so reads cost one query plus one per row. Writes return the argument unchanged
 * rather than reloading what was stored.
 */
package backlog.port.adapter.persistence

import scala.concurrent.Future

import javax.inject.Inject

import backlog.domain.model.group.GroupId
import backlog.domain.model.project.{ProjectGroup, ProjectGroupRepository, ProjectId}
import backlog.port.adapter.persistence.mysql.{PartyUserDao, ProjectPartyDao}
import backlog.port.adapter.persistence.record.{PartyRecord, PartyUserRecord, ProjectPartyRecord}
import backlog.support.{Contexts, IOContext}

class ProjectGroupRepositoryOnDB @Inject()(contexts: Contexts) extends ProjectGroupRepository {

  /**
   * Rows are matched on the party id taken from the given group id; three matching rows mean four
   * DAO queries in all.
   */
  override def allProjectGroupsOfProject(groupId: GroupId)(implicit io: IOContext): Future[List[ProjectGroup]] = Future {
    ProjectPartyDao.findByPartyId(groupId.value)
      .map { projectPartyRecord =>
        val members = PartyUserDao.findByPartyId(projectPartyRecord.partyId).map(PartyUserRecord.toGroupMember)
        ProjectPartyRecord.toProjectGroup(projectPartyRecord, members)
      }
  }(contexts.dbOperations)

  /**
   * The administrator flag is always sent as Some. Nothing the insert generates is read back into
   * the returned value.
   */
  override def add(projectGroup: ProjectGroup)(implicit io: IOContext): Future[ProjectGroup] = Future {
    ProjectPartyDao.create(
      projectGroup.projectId.value,
      PartyRecord.toRecord(projectGroup.group),
      Some(projectGroup.administrator),
      projectGroup.createdUserId.map(_.value),
      projectGroup.created,
      projectGroup.updatedUserId.map(_.value),
      projectGroup.updated
    )
    projectGroup
  }(contexts.dbOperations)

  override def update(projectGroup: ProjectGroup)(implicit io: IOContext): Future[ProjectGroup] = Future {
    ProjectPartyDao.save(ProjectPartyRecord.toRecord(projectGroup))
    projectGroup
  }(contexts.dbOperations)

  /**
   * The id list goes to the DAO as given, empty or not, and members are loaded per row exactly as
   * above.
   */
  override def projectGroupsByProjectIds(projectIds: List[ProjectId])(implicit io: IOContext): Future[List[ProjectGroup]] = Future {
    ProjectPartyDao.findByProjectIds(projectIds.map(_.value))
      .map { projectPartyRecord =>
        val members = PartyUserDao.findByPartyId(projectPartyRecord.partyId).map(PartyUserRecord.toGroupMember)
        ProjectPartyRecord.toProjectGroup(projectPartyRecord, members)
      }
  }(contexts.dbOperations)
}
