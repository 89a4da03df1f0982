/*
 * Declares storage for project activities. Reads work by id, by several projects, by one project
 * or by the creating user, and are filtered by activity types and paged. Grouped reads merge a
 * member-edit batch into one activity. Writes add, update or delete by project. Every call takes
 * an implicit IOContext and returns a Future, so failures arrive as failed futures.
 */
package backlog.domain.model.activity

import scala.concurrent.Future

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.support.{ IOContext, Pagination }

trait ProjectActivityRepository {

  /**
   * The result is not an Option, so an unknown id cannot come back as None.
   */
  def activityOfId(id: ProjectActivityId)(implicit io: IOContext): Future[ProjectActivity]

  def allActivities(projectIds: Seq[ProjectId], activityTypes: Seq[ActivityType], pagination: Pagination)(
      implicit io: IOContext): Future[List[ProjectActivity]]

  def allActivitiesOfProject(projectId: ProjectId, activityTypes: Seq[ActivityType], pagination: Pagination)(
      implicit io: IOContext): Future[List[ProjectActivity]]

  /**
   * Narrows the result to activities created by userId, still within projectIds.
   */
  def allActivitiesOfCreatedUser(userId: UserId, projectIds: Seq[ProjectId], activityTypes: Seq[ActivityType],
      pagination: Pagination)(implicit io: IOContext): Future[List[ProjectActivity]]

  /** Like allActivities, with the activities of one member edit merged (see ProjectActivity.grouping). */
  def allGroupedActivitiesOfSpace(projectIds: Seq[ProjectId], activityTypes: Seq[ActivityType],
      pagination: Pagination)(implicit io: IOContext): Future[List[ProjectActivity]]

  /**
   * The single-project counterpart of allGroupedActivitiesOfSpace.
   */
  def allGroupedActivitiesOfProject(projectId: ProjectId, activityTypes: Seq[ActivityType],
      pagination: Pagination)(implicit io: IOContext): Future[List[ProjectActivity]]

  def add(activity: ProjectActivity)(implicit io: IOContext): Future[ProjectActivity]

  def update(activity: ProjectActivity)(implicit io: IOContext): Future[ProjectActivity]

  /**
   * A batch overload of update, taking and returning a List.
   */
  def update(activities: List[ProjectActivity])(implicit io: IOContext): Future[List[ProjectActivity]]

  /**
   * Deletion by project takes a limit and yields an Int, so callers should read the result rather
   * than assume one call removes everything.
   */
  def removeByProjectId(projectId: ProjectId, limit: Int)(implicit io: IOContext): Future[Int]
}
