/*
 * Implements the user-watch repository on the database by delegating each operation to
 * UserWatchDao and wrapping the synchronous call in a Future. Importing contexts.dbOperations
 * brings its implicits into scope for those Future blocks. Rows are turned into domain objects
 * with toUserWatch, and domain objects into rows with toRecord, both from UserWatchRecord. Domain
 * ids are unwrapped to their raw values before each DAO call.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.domain.model.watch._
import backlog.port.adapter.persistence.mysql.UserWatchDao
import backlog.port.adapter.persistence.record.UserWatchRecord
import backlog.support.{Contexts, FlagQuery, IOContext}

import scala.concurrent.Future

class UserWatchRepositoryOnDB @Inject()(contexts: Contexts) extends UserWatchRepository {

  import UserWatchRecord._
  import contexts.dbOperations

  /**
   * The exception is thrown inside the Future body, so a missing id gives the caller a failed
   * Future rather than an exception.
   */
  override def userWatchOfId(watchId: WatchId)(implicit io: IOContext): Future[UserWatch] = {
    Future {
      UserWatchDao.find(watchId.value).map(toUserWatch).getOrElse(
        throw new NoSuchElementException(s"No such userWatch. (watchId:$watchId)")
      )
    }
  }

  /**
   * A missing row yields Some-free None, not a failure.
   */
  override def optUserWatchOfUserAndIssue(userId: UserId, issueId: IssueId)(implicit io: IOContext): Future[Option[UserWatch]] = {
    Future {
      UserWatchDao.findByUserAndIssue(userId = userId.value, issueId = issueId.value).map(toUserWatch)
    }
  }

  /**
   * Query fields pass straight through. The issue filter is unwrapped only when present, so None
   * leaves it as None.
   */
  override def allWatchingsOfUser(userId: UserId, query: UserWatchQuery)(implicit io: IOContext): Future[List[UserWatch]] = {
    Future {
      UserWatchDao.findByUserId(
        userId = userId.value,
        issueId = query.issueId.map(_.value),
        resourceAlreadyRead = query.resourceAlreadyRead,
        sort = query.sort,
        order = query.order,
        offset = query.offset,
        count = query.count
      ).map(toUserWatch)
    }
  }

  /**
   * Takes the same query fields as allWatchingsOfUser, with the project id list also unwrapped to
   * raw values.
   */
  override def watchingsOfUserByProjectIds(userId: UserId,
      projectIds: List[ProjectId],
      query: UserWatchQuery)(implicit io: IOContext): Future[List[UserWatch]] = {
    Future {
      UserWatchDao.findByUserIdAndProjectIds(
        userId = userId.value,
        projectIds = projectIds.map(_.value),
        issueId = query.issueId.map(_.value),
        resourceAlreadyRead = query.resourceAlreadyRead,
        sort = query.sort,
        order = query.order,
        offset = query.offset,
        count = query.count
      ).map(toUserWatch)
    }
  }

  /**
   * Each FlagQuery is passed as its optional value.
   */
  override def countWatchingsOfUser(userId: UserId,
      alreadyRead: FlagQuery,
      resourceAlreadyRead: FlagQuery)(implicit io: IOContext): Future[Int] = {
    Future {
      UserWatchDao.countByUserId(
        userId = userId.value,
        optAlreadyRead = alreadyRead.value,
        optResourceAlreadyRead = resourceAlreadyRead.value
      )
    }
  }

  /**
   * Runs no query of its own. It reuses the lookup above, so a watch that is not found gives
   * false.
   */
  override def isWatching(userId: UserId, issueId: IssueId)(implicit io: IOContext): Future[Boolean] = {
    optUserWatchOfUserAndIssue(userId, issueId).map(_.isDefined)
  }

  /**
   * The returned watch is built from the row that create returns, not from the argument.
   */
  override def add(userWatch: UserWatch)(implicit io: IOContext): Future[UserWatch] = {
    Future {
      toUserWatch(
        UserWatchDao.create(
          userId = userWatch.userId.value,
          projectId = userWatch.projectId.value,
          typeId = userWatch.typeId.value,
          issueId = userWatch.issueId.value,
          lastNoticeCheckedTime = userWatch.lastNoticeCheckedTime,
          lastCheckedTime = userWatch.lastCheckedTime,
          note = userWatch.note,
          created = userWatch.created,
          createdUserId = userWatch.createdUserId.map(_.value),
          updated = userWatch.updated,
          updatedUserId = userWatch.updatedUserId.map(_.value)
        )
      )
    }
  }

  /**
   * Returns the argument unchanged without re-reading the row.
   */
  override def update(watch: UserWatch)(implicit io: IOContext): Future[UserWatch] = {
    Future {
      UserWatchDao.save(record = toRecord(watch))
      watch
    }
  }

  /**
   * Any exception from the DAO surfaces as a failed Future.
   */
  override def remove(watchId: WatchId)(implicit io: IOContext): Future[Unit] = {
    Future.apply(UserWatchDao.destroy(id = watchId.value))
  }

  /**
   * Acts on the whole user by user id, unlike markAsRead, which acts on one watch by its id.
   */
  override def markAsChecked(userId: UserId)(implicit io: IOContext): Future[Unit] = {
    Future.apply(UserWatchDao.markAsChecked(userId = userId.value))
  }

  override def markAsRead(watchId: WatchId)(implicit io: IOContext): Future[Unit] = {
    Future.apply(UserWatchDao.markAsRead(watchId = watchId.value))
  }
}
