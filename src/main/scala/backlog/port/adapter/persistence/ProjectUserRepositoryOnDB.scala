/*
 * Stores project memberships in a database through ProjectUserDao and converts its rows to
 * ProjectUser objects with ProjectUserRecord. Each method runs one blocking Dao call inside a
 * Future, so any exception from the Dao or the conversion fails that Future and does not escape to
 * the caller. The write and remove methods give back the argument they were given rather than
 * reading the row again. The two leader checks only ask the Dao when the user's space role is
 * Developer.
 */
package backlog.port.adapter.persistence

import backlog.domain.model.project._
import backlog.domain.model.space.{ Role, User, UserId }
import backlog.support.{ Contexts, IOContext }
import backlog.port.adapter.persistence.mysql.{ ProjectUserDao => Dao }
import backlog.port.adapter.persistence.record.{ ProjectUserRecord => Record, UserRecord }

import javax.inject.Inject
import scala.concurrent.Future

class ProjectUserRepositoryOnDB @Inject() (contexts: Contexts) extends ProjectUserRepository {
  import contexts.dbOperations

  override def projectMemberOfId(projectMemberId: ProjectUserId)(implicit io: IOContext): Future[ProjectUser] = {
    Future {
      Dao.findByProjectIdAndUserId(projectMemberId.projectId.value, projectMemberId.userId.value).map { prm =>
        Record.toProjectUser(prm)
      }.getOrElse {
        throw new NoSuchElementException(s"No such project member: [projectMemberId: $projectMemberId]")
      }
    }
  }

  override def allProjectUsersOfProjectOrderByActive(projectId: ProjectId, count: Int)(
    implicit io: IOContext
  ): Future[List[ProjectUser]] = {
    // The count and the ordering are handled by the Dao, and the rows are only converted here.
    Future {
      Dao.findByProjectIdOrderByActive(projectId.value, count).map(prm => Record.toProjectUser(prm))
    }
  }

  override def projectMembersByUserId(userId: UserId)(implicit io: IOContext): Future[List[ProjectUser]] = {
    Future {
      Dao.findByUserId(userId.value).map { prm =>
        Record.toProjectUser(prm)
      }
    }
  }

  override def add(projectMember: ProjectUser)(implicit io: IOContext): Future[ProjectUser] = {
    Future {
      // The administrator flag is always passed wrapped in Some, and the user is converted with
      // UserRecord rather than ProjectUserRecord.
      Dao.create(
        projectMember.projectId.value,
        UserRecord.toRecord(projectMember.user),
        Some(projectMember.administrator),
        projectMember.createdUserId.map(_.value),
        projectMember.created,
        projectMember.updatedUserId.map(_.value),
        projectMember.updated
      )
      projectMember
    }
  }

  override def update(projectMember: ProjectUser)(implicit io: IOContext): Future[ProjectUser] = {
    Future {
      Dao.save(Record.toRecord(projectMember))
      projectMember
    }
  }

  override def update(projectMembers: List[ProjectUser])(implicit io: IOContext): Future[List[ProjectUser]] = {
    Future {
      // Saves run one at a time in list order, so a throw partway through fails the Future and
      // skips the members after it.
      projectMembers.map(projectMember => Dao.save(Record.toRecord(projectMember)))
      projectMembers
    }
  }

  override def remove(projectMemberId: ProjectUserId)(implicit io: IOContext): Future[ProjectUserId] = {
    Future {
      // The id is returned whether or not a row was deleted.
      Dao.destroy(projectMemberId.projectId.value, projectMemberId.userId.value)
      projectMemberId
    }
  }

  override def removeByUserId(userId: UserId)(implicit io: IOContext): Future[UserId] = {
    Future {
      Dao.destroyByUserId(userId.value)
      userId
    }
  }

  override def removeByProjectId(projectId: ProjectId)(implicit io: IOContext): Future[ProjectId] = {
    Future {
      Dao.destroyByProjectId(projectId.value)
      projectId
    }
  }

  override def isMemberOfProject(projectId: ProjectId, userId: UserId)(implicit io: IOContext): Future[Boolean] = {
    Future {
      Dao.isMemberOf(projectId.value, userId.value)
    }
  }

  override def isMemberOfSameProject(userId1: UserId, userId2: UserId)(implicit io: IOContext): Future[Boolean] = {
    Future {
      Dao.isMemberOfSameProject(userId1.value, userId2.value)
    }
  }

  override def hasProjectLeaderRole(user: User)(implicit io: IOContext): Future[Boolean] = {
    Future {
      // For any role other than Developer the answer is false and the database is not queried.
      if (user.role == Role.Developer)
        Dao.hasProjectLeaderRole(user.id.value)
      else
        false
    }
  }

  override def isProjectLeader(projectId: ProjectId, user: User)(implicit io: IOContext): Future[Boolean] = {
    Future {
      // Same rule as hasProjectLeaderRole, with the check limited to the given project.
      if (Role.Developer == user.role)
        Dao.isProjectLeader(projectId.value, user.id.value)
      else
        false
    }
  }
}
