/*
 * Reads, adds and deletes a user's per-project mail-notification setting through ProjectMailDao,
 * converting domain ids and settings to the raw values the DAO takes. Each method runs its
 * blocking DAO call inside a Future on contexts.dbOperations, so a DAO exception becomes a failed
 * Future. Returned settings come from ProjectMailRecord.toUserProjectMailSetting.
 */
package backlog.port.adapter.persistence

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.{UserId, UserProjectMailSetting, UserProjectMailSettingRepository}
import backlog.port.adapter.persistence.mysql.ProjectMailDao
import backlog.port.adapter.persistence.record.ProjectMailRecord
import backlog.support.{Contexts, IOContext}

import javax.inject.Inject
import scala.concurrent.Future

class UserProjectMailSettingRepositoryOnDB @Inject()(contexts: Contexts) extends UserProjectMailSettingRepository {

  override def optUserProjectMailSettingOfUserAndProject(
      userId: UserId,
      projectId: ProjectId
  )(implicit io: IOContext): Future[Option[UserProjectMailSetting]] =
    Future {
      // A missing row yields None rather than a failure.
      ProjectMailDao.findByUserIdAndProjectId(userId.value, projectId.value).map(ProjectMailRecord.toUserProjectMailSetting)
    }(contexts.dbOperations)

  override def add(userProjectMailSetting: UserProjectMailSetting)(implicit io: IOContext): Future[UserProjectMailSetting] =
    Future {
      // The result is built from the record the DAO returns, not from the argument; each flag is
      // wrapped in Some, while absent creator or updater ids stay None.
      ProjectMailRecord.toUserProjectMailSetting(
        ProjectMailDao.create(
          userId = userProjectMailSetting.userId.value,
          projectId = userProjectMailSetting.projectId.value,
          mail = Some(userProjectMailSetting.mail),
          issue = Some(userProjectMailSetting.issue),
          comment = Some(userProjectMailSetting.comment),
          allIssue = Some(userProjectMailSetting.allIssue),
          assignedIssue = Some(userProjectMailSetting.assignedIssue),
          createdIssue = Some(userProjectMailSetting.createdIssue),
          wiki = Some(userProjectMailSetting.wiki),
          notified = Some(userProjectMailSetting.notified),
          summary = Some(userProjectMailSetting.summary),
          subversion = Some(userProjectMailSetting.subversion),
          git = Some(userProjectMailSetting.git),
          createdUserId = userProjectMailSetting.createdUserId.map(_.value),
          created = userProjectMailSetting.created,
          updatedUserId = userProjectMailSetting.updatedUserId.map(_.value),
          updated = userProjectMailSetting.updated
        )
      )
    }(contexts.dbOperations)

  override def remove(userId: UserId, projectId: ProjectId)(implicit io: IOContext): Future[Unit] =
    Future {
      ProjectMailDao.destroy(userId.value, projectId.value)
    }(contexts.dbOperations)

  override def removeNotProjectUser(projectIds: List[ProjectId])(implicit io: IOContext): Future[Unit] =
    Future {
      // Projects are handled one after another in one Future; an empty list does nothing, and an
      // exception from one DAO call skips the remaining projects and fails the Future.
      projectIds.foreach { projectId =>
        ProjectMailDao.deleteNotProjectUser(projectId.value)
      }
    }(contexts.dbOperations)

}
