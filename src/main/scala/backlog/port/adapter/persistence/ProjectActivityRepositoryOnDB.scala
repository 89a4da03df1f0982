/*
 * Loads and stores project activities through ProjectActivityDao, turning database rows into
 * ProjectActivity values with ProjectActivityRecord and writing activity content as JSON on
 * insert. Each method runs its DAO call inside a Future. The list queries drop any row that fails
 * to convert instead of failing the whole result. The grouped queries build on allActivities and
 * keep fetching more rows to make up for activities that grouping merged together.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.activity.{ProjectActivityRepository, _}
import backlog.domain.model.project.{ProjectId, ProjectRepository}
import backlog.domain.model.space.UserId
import backlog.port.adapter.persistence.json.ProjectActivityContentJson
import backlog.port.adapter.persistence.mysql.ProjectActivityDao
import backlog.port.adapter.persistence.record.ProjectActivityRecord
import backlog.support.{Contexts, _}

import scala.concurrent.Future
import scala.util.control.Exception._

class ProjectActivityRepositoryOnDB @Inject()(contexts: Contexts, projectRepository: ProjectRepository)
    extends ProjectActivityRepository {

  import contexts.dbOperations

  /**
   * An unknown id fails the returned Future with NoSuchElementException rather than giving an
   * empty result.
   */
  override def activityOfId(id: ProjectActivityId)(implicit io: IOContext): Future[ProjectActivity] = Future {
    ProjectActivityDao.find(id.value).map(ProjectActivityRecord.toProjectActivity).getOrElse {
      throw new NoSuchElementException(s"No such ProjectActivity.(id:${id})")
    }
  }

  override def allActivities(projectIds: Seq[ProjectId], activityTypes: Seq[ActivityType], pagination: Pagination)(
      implicit io: IOContext): Future[List[ProjectActivity]] = Future {
    ProjectActivityDao
      .findByProjectIds(projectIds.map(_.value), activityTypes.map(_.value), pagination)
      .flatMap { record =>
        // allCatch.opt turns any exception from conversion into None, and flatMap then skips that
        // row: a page of 20 rows with one bad row yields 19 activities.
        allCatch.opt(ProjectActivityRecord.toProjectActivity(record))
      }
  }

  override def allActivitiesOfProject(projectId: ProjectId, activityTypes: Seq[ActivityType], pagination: Pagination)(
      implicit io: IOContext): Future[List[ProjectActivity]] = Future {
    ProjectActivityDao
      .findByProjectId(projectId.value, activityTypes.map(_.value), pagination)
      .flatMap { record =>
        // Uses the same skip-on-failure conversion as allActivities.
        allCatch.opt(ProjectActivityRecord.toProjectActivity(record))
      }
  }

  override def allActivitiesOfCreatedUser(userId: UserId,
                                          projectIds: Seq[ProjectId],
                                          activityTypes: Seq[ActivityType],
                                          pagination: Pagination)(implicit io: IOContext): Future[List[ProjectActivity]] =
    Future {
      ProjectActivityDao
        .findByCreatedUserId(userId.value, projectIds.map(_.value), activityTypes.map(_.value), pagination)
        .flatMap { record =>
          // Uses the same skip-on-failure conversion as allActivities.
          allCatch.opt(ProjectActivityRecord.toProjectActivity(record))
        }
    }

  override def allGroupedActivitiesOfSpace(projectIds: Seq[ProjectId],
                                           activityTypes: Seq[ActivityType],
                                           pagination: Pagination)(implicit io: IOContext): Future[List[ProjectActivity]] = {
    // Grouping merges activities, so keep fetching the next page for as many as were merged away
    def loop(query: Pagination,
             result: List[ProjectActivity] = Nil): Future[List[ProjectActivity]] = {
      // Each round groups only the rows it just fetched and appends them to the earlier result, so
      // activities are never merged across rounds.
      allActivities(projectIds, activityTypes, query).map { activities =>
        val grouped = ProjectActivity.grouping(activities)
        (result ++ grouped, activities.length - grouped.length, activities)
      }.flatMap {
        case (grouped, diff, fetched) =>
          // The loop stops when a round adds nothing, for example on an empty page, or when
          // nothing was merged away. Example: the result holds 15 and a page of 5 rows groups into
          // 5, so diff is 0 and the loop returns 20.
          val needContinue = (grouped.length != result.length) && (diff > 0)
          if (needContinue) {
            // Ascending pages resume after the largest id fetched so far; descending pages pass
            // the smallest id as offset (merged activities keep one id of theirs, so the ids are
            // taken from the fetched page, not from the grouped list). limit is the number merged
            // away: if 20 fetched rows group into 15, the next query asks for 5.
            val nextQuery = if (query.order == Order.Ascending) {
              PaginationQuery(
                since = Some(fetched.map(_.id.value).max),
                order = query.order,
                limit = diff
              )
            } else {
              PaginationQuery(
                offset = Some(fetched.map(_.id.value).min),
                order = query.order,
                limit = diff
              )
            }
            // The combined list becomes the result for the next round, so the check at the top
            // compares against everything collected so far.
            loop(nextQuery, grouped)
          } else {
            Future.successful(grouped)
          }
      }
    }
    loop(pagination)
  }

  override def allGroupedActivitiesOfProject(projectId: ProjectId,
                                             activityTypes: Seq[ActivityType],
                                             pagination: Pagination)(implicit io: IOContext): Future[List[ProjectActivity]] =
    // The single-project query is the space query run with a one-element project list.
    allGroupedActivitiesOfSpace(List(projectId), activityTypes, pagination)

  override def add(activity: ProjectActivity)(implicit io: IOContext): Future[ProjectActivity] = Future {
    // The returned activity is built from what create hands back rather than from the argument, so
    // it carries whatever the DAO filled in for the new row.
    ProjectActivityRecord.toProjectActivity {
      ProjectActivityDao.create(
        activity.projectId.value,
        activity.activityType.value,
        Some(ProjectActivityContentJson.write(activity.content)),
        activity.createdUserId.map(_.value),
        activity.created,
        activity.updatedUserId.map(_.value),
        activity.updated
      )
    }
  }

  override def update(activity: ProjectActivity)(implicit io: IOContext): Future[ProjectActivity] = Future {
    // The value returned by save is ignored, and the argument comes back unchanged.
    ProjectActivityDao.save(ProjectActivityRecord.toRecord(activity))
    activity
  }

  override def update(activities: List[ProjectActivity])(implicit io: IOContext): Future[List[ProjectActivity]] = Future {
    // The saves run one at a time in list order inside a single Future, and the input list is
    // returned as given.
    activities.map { activity =>
      ProjectActivityDao.save(ProjectActivityRecord.toRecord(activity))
    }
    activities
  }

  override def removeByProjectId(projectId: ProjectId, limit: Int)(implicit io: IOContext): Future[Int] = Future {
    // limit is passed straight to the DAO, and the Future holds the Int that the DAO returns.
    ProjectActivityDao.destroyByProjectId(projectId.value, limit)
  }
}
