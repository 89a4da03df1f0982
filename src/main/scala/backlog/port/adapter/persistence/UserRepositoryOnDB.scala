/*
 * Database-backed user repository: each method runs synchronous DAO calls inside a Future under
 * the implicit IOContext, turning user records into domain Users with toUser, or a User into a
 * record with toRecord when updating. Lookups of a single user fail the returned Future with
 * NoSuchElementException when nothing matches, while list lookups return whatever the DAO yields,
 * possibly empty. allParticipantsOfIssue is the one method that combines several DAOs, joining
 * comments, changelogs and notifications against the members of the issue's project.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import scala.collection.Seq
import scala.concurrent.Future

import backlog.domain.model.group.GroupId
import backlog.domain.model.issue.Changelog
import backlog.domain.model.issue.IssueId
import backlog.domain.model.notification.NotifiedResourceName
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.Role
import backlog.domain.model.space.SpaceId
import backlog.domain.model.space.User
import backlog.domain.model.space.UserId
import backlog.domain.model.space.UserRepository
import backlog.port.adapter.persistence.mysql.CommentDao
import backlog.port.adapter.persistence.mysql.IssueDao
import backlog.port.adapter.persistence.mysql.NotifiedUserDao
import backlog.port.adapter.persistence.mysql.UserDao
import backlog.port.adapter.persistence.record.UserRecord.toRecord
import backlog.port.adapter.persistence.record.UserRecord.toUser
import backlog.port.adapter.persistence.xml.ChangelogXml
import backlog.support.Contexts
import backlog.support.FlagQuery
import backlog.support.IOContext
import backlog.support.PaginationQuery

/**
 * The dbOperations member of the injected Contexts is imported for use by every method body below.
 */
class UserRepositoryOnDB @Inject()(contexts: Contexts) extends UserRepository {
  import contexts.dbOperations

  /**
   * Unlike the userOfId variants, a missing user gives None rather than a failed Future, and no
   * enabled filter is passed.
   */
  override def optUserOfId(id: UserId)(implicit io: IOContext): Future[Option[User]] = Future {
    UserDao.find(id.value).map(toUser)
  }

  /**
   * The exception is thrown inside the Future block, so callers see a failed Future rather than a
   * thrown exception.
   */
  def userOfId(id: UserId, enabled: FlagQuery)(implicit io: IOContext): Future[User] = Future {
    UserDao.find(id.value, enabled).map(toUser).getOrElse(throw new NoSuchElementException(s"No such user. (id:$id)"))
  }

  /**
   * Also scoped by space, so an existing user of another space fails the same way as an unknown
   * id.
   */
  override def userOfId(id: UserId, spaceId: SpaceId, enabled: FlagQuery)(implicit
      io: IOContext
  ): Future[User] = Future {
    UserDao
      .find(id.value, spaceId.value, enabled)
      .map(toUser)
      .getOrElse(throw new NoSuchElementException(s"No such user. (id:$id)"))
  }

  override def userOfProject(id: UserId, projectId: ProjectId, enabled: FlagQuery)(implicit
      io: IOContext
  ): Future[User] = Future {
    UserDao
      .findByIdAndProjectId(id.value, projectId.value, enabled)
      .map(toUser)
      .getOrElse(throw new NoSuchElementException(s"No such user. (id:$id)"))
  }

  /**
   * userId here is the string login id, not a UserId; note that the DAO takes the space first, the
   * reverse of this signature.
   */
  override def userOfUserId(userId: String, spaceId: SpaceId)(implicit io: IOContext): Future[User] = Future {
    UserDao
      .findByUserId(spaceId.value, userId)
      .map(toUser)
      .getOrElse(
        throw new NoSuchElementException(s"No such user. (userId:$userId, spaceId:$spaceId)")
      )
  }

  override def userOfNulabId(nulabId: String, spaceId: SpaceId)(implicit io: IOContext): Future[User] =
    Future {
      UserDao
        .findByNulabId(spaceId.value, nulabId)
        .map(toUser)
        .getOrElse(
          throw new NoSuchElementException(s"No such user. (nulabId:$nulabId, spaceId:$spaceId)")
        )
    }

  /**
   * Same shape as userOfNulabId, but it matches the invitation id.
   */
  override def userOfInvitationNulabId(invitationNulabId: String, spaceId: SpaceId)(implicit
      io: IOContext
  ): Future[User] = Future {
    UserDao
      .findByInvitationNulabId(spaceId.value, invitationNulabId)
      .map(toUser)
      .getOrElse(throw new NoSuchElementException(
        s"No such user. (invitationNulabId:$invitationNulabId, spaceId:$spaceId)"
      ))
  }

  override def allUserIds(spaceId: SpaceId, enabled: FlagQuery)(implicit io: IOContext): Future[List[UserId]] =
    Future {
      UserDao.findIdsBySpaceId(spaceId.value, enabled).map(UserId.apply)
    }

  override def allUsers(spaceId: SpaceId, enabled: FlagQuery)(implicit io: IOContext): Future[List[User]] =
    Future {
      UserDao.findBySpaceId(spaceId.value, enabled).map(toUser)
    }

  override def allUsersOfRole(spaceId: SpaceId, role: Role)(implicit io: IOContext): Future[List[User]] =
    Future {
      UserDao.findBySpaceIdAndRole(spaceId.value, role.value).map(toUser)
    }

  override def relatedUsers(userId: UserId)(implicit io: IOContext): Future[List[User]] = Future {
    UserDao.relatedUsers(userId.value).map(toUser)
  }

  override def allUsersOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[User]] = Future {
    UserDao.findByProjectId(projectId.value).map(toUser)
  }

  override def allUserIdsOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[UserId]] =
    Future {
      UserDao.findIdsByProjectId(projectId.value).map(UserId.apply)
    }

  override def allUsersOfProject(projectId: ProjectId, userIds: Seq[UserId])(implicit
      io: IOContext
  ): Future[List[User]] = Future {
    UserDao.findByProjectIdAndUserIds(projectId.value, userIds.map(_.value)).map(toUser)
  }

  override def allUsersOfGroup(groupId: GroupId)(implicit io: IOContext): Future[List[User]] = Future {
    UserDao.findByPartyId(groupId.value).map(toUser)
  }

  /**
   * FlagQuery.Both is passed, so enabled and disabled users are both returned whatever their
   * state.
   */
  override def allUsersOfId(spaceId: SpaceId, ids: Seq[UserId])(implicit
      io: IOContext
  ): Future[List[User]] = Future {
    UserDao
      .findByIds(spaceId.value, ids.map(_.value), FlagQuery.Both)
      .map(toUser)
  }

  override def allProjectAdministratorsOfProjectId(
      projectId: ProjectId
  )(implicit io: IOContext): Future[List[User]] = Future {
    UserDao.findProjectAdministrator(projectId.value).map(toUser)
  }

  /**
   * Two queries: the first collects assignee ids across all given projects, the second loads those
   * users.
   */
  override def allIssueAssigneesOfProjects(projectIds: Seq[ProjectId])(implicit
      io: IOContext
  ): Future[List[User]] = Future {
    val ids = UserDao.findIssueAssigneesOfProject(projectIds.map(_.value))
    UserDao.findAllByIds(ids).map(toUser)
  }

  /**
   * Participants are the union, in this order, of former assignees, commenters and notified
   * receivers; distinct then drops repeated records, keeping the first occurrence, before the
   * conversion to User. A missing issue fails the Future.
   */
  override def allParticipantsOfIssue(issueId: IssueId)(implicit io: IOContext): Future[List[User]] =
    Future {
      val issue = IssueDao
        .find(issueId.value)
        .getOrElse(throw new NoSuchElementException(s"No such issue.(issueId: $issueId)"))

      val projectUsers    = UserDao.findByProjectId(issue.projectId)
      val projectUsersMap = projectUsers.map(pu => pu.id -> pu).toMap

      // Only one page of at most 50 comments is read, so changelogs and commenters beyond it are
      // not counted.
      val comments = CommentDao.findByIssue(issueId.value, PaginationQuery(count = 50))

      // names of former assignees, read from the assignee changelogs of the comments
      val nameOfPastAssigners: Set[String] = comments
        .flatMap(_.changelogXml)
        .map(ChangelogXml.read)
        .flatten
        .filter(_.field == Changelog.fieldAssignee)
        .flatMap(_.originalValue)
        .toSet

      // Former assignees are matched by name, not id: a project member sharing that name is
      // included, and a former assignee who has left the project is dropped.
      val pastAssigners = projectUsers.filter(pu => nameOfPastAssigners.contains(pu.name))

      // Comments with no creator are skipped, and so are commenters who are not members of the
      // project, because the map holds only project users.
      val commentedUsers = comments.flatMap(_.createdUserId).flatMap(id => projectUsersMap.get(id))

      // Notified receivers are not checked against project membership.
      val notifiedUsers = NotifiedUserDao
        .findByResourceQuery(
          NotifiedResourceName.commentResourceQuery(ProjectId(issue.projectId), issueId)
        )
        .map(_.receiver)

      (pastAssigners ++: commentedUsers ++: notifiedUsers).distinct.map(toUser)
    }

  /**
   * Pass-through to the DAO for the given space and login id.
   */
  override def getMaxDisabledNumber(
      spaceId: SpaceId,
      userId: String
  )(implicit io: IOContext): Future[Int] = Future {
    UserDao.getMaxDisabledNumber(spaceId.value, userId)
  }

  override def countUsersOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[Int] = Future {
    UserDao.countBySpaceId(spaceId.value)
  }

  override def countUsersOfProject(projectId: ProjectId)(implicit io: IOContext): Future[Int] = Future {
    UserDao.countByProjectId(projectId.value)
  }

  /**
   * The User's own id is not passed to create; the returned User is built from the created record,
   * so it carries the values the database stored.
   */
  override def add(user: User)(implicit io: IOContext): Future[User] = Future {
    toUser(
      UserDao.create(
        user.spaceId.value,
        user.userId,
        user.mailAddress,
        user.password,
        user.name,
        user.role.value,
        user.icon,
        user.lang.map(_.value),
        user.timezone,
        user.lastLoginTime,
        user.disabled,
        user.createdUserId.map(_.value),
        user.created,
        user.updatedUserId.map(_.value),
        user.updated
      )
    )
  }

  /**
   * The input user is returned as given, not re-read, so any change made by the save itself is not
   * reflected.
   */
  override def update(user: User)(implicit io: IOContext): Future[User] = Future {
    UserDao.save(toRecord(user))
    user
  }

  /**
   * Delegates to the DAO for the whole space and returns nothing.
   */
  override def updateFromOriginalData(spaceId: SpaceId)(implicit io: IOContext): Future[Unit] = Future {
    UserDao.updateFromOriginalData(spaceId.value)
  }

}
