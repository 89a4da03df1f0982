/*
 * Finds, counts, adds and updates users, scoped by space, project, group, issue or role; each
 * method takes an implicit IOContext and answers with a Future. Lookups of one user come in two
 * shapes: optUserOfId yields an Option, the others yield a User directly. Where a FlagQuery
 * appears, it selects users by their enabled flag.
 */
package backlog.domain.model.space

import scala.concurrent.Future

import backlog.domain.model.group.GroupId
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.ProjectId
import backlog.support.FlagQuery
import backlog.support.IOContext

trait UserRepository {
  def optUserOfId(id: UserId)(implicit io: IOContext): Future[Option[User]]
  /**
   * Scoped to one space, with enabled choosing which users qualify.
   */
  def userOfId(id: UserId, spaceId: SpaceId, enabled: FlagQuery)(implicit io: IOContext): Future[User]
  def userOfProject(id: UserId, projectId: ProjectId, enabled: FlagQuery)(implicit io: IOContext): Future[User]
  /**
   * userId here is a String, unlike the UserId type taken by userOfId.
   */
  def userOfUserId(userId: String, spaceId: SpaceId)(implicit io: IOContext): Future[User]
  def userOfNulabId(nulabId: String, spaceId: SpaceId)(implicit io: IOContext): Future[User]
  def userOfInvitationNulabId(invitationNulabId: String, spaceId: SpaceId)(implicit io: IOContext): Future[User]
  def allUserIds(spaceId: SpaceId, enabled: FlagQuery)(implicit io: IOContext): Future[List[UserId]]
  def allUsers(spaceId: SpaceId, enabled: FlagQuery)(implicit io: IOContext): Future[List[User]]
  def allUsersOfRole(spaceId: SpaceId, role: Role)(implicit io: IOContext): Future[List[User]]
  def relatedUsers(userId: UserId)(implicit io: IOContext): Future[List[User]]
  /**
   * Without userIds, gives every user of the project.
   */
  def allUsersOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[User]]
  def allUserIdsOfProject(projectId: ProjectId)(implicit io: IOContext): Future[List[UserId]]
  /**
   * With userIds, limits the project's users to those ids.
   */
  def allUsersOfProject(projectId: ProjectId, userIds: Seq[UserId])(implicit io: IOContext): Future[List[User]]
  def allUsersOfGroup(groupId: GroupId)(implicit io: IOContext): Future[List[User]]
  /**
   * Takes the space as well as the ids, so the ids are looked up within that space.
   */
  def allUsersOfId(spaceId: SpaceId, ids: Seq[UserId])(implicit io: IOContext): Future[List[User]]
  def allProjectAdministratorsOfProjectId(projectId: ProjectId)(implicit io: IOContext): Future[List[User]]
  def allIssueAssigneesOfProjects(projectIds: Seq[ProjectId])(implicit io: IOContext): Future[List[User]]
  def allParticipantsOfIssue(issueId: IssueId)(implicit io: IOContext): Future[List[User]]
  def getMaxDisabledNumber(spaceId: SpaceId, userId: String)(implicit io: IOContext): Future[Int]
  def countUsersOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[Int]
  def countUsersOfProject(projectId: ProjectId)(implicit io: IOContext): Future[Int]
  def add(user: User)(implicit io: IOContext): Future[User]
  def update(user: User)(implicit io: IOContext): Future[User]
  /**
   * Works on a whole space at once and yields no value.
   */
  def updateFromOriginalData(spaceId: SpaceId)(implicit io: IOContext): Future[Unit]
}
