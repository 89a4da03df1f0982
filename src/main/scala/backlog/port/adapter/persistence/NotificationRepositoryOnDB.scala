/*
 * Stores and reads user notifications in the database, turning notify rows, their resource rows
 * and project activities into Notification values. Each repository method runs its DAO calls
 * inside a Future using the injected contexts. To list a page, it loads notify and activity pairs,
 * then hands the activity records to a ProjectActivityRelativeIdManager picked by the page order.
 * The manager parses activity content once and looks up deleted issues once, then resolves an
 * issue id and a pull request id for each notification. For bulk issue updates the manager keeps a
 * counter per activity, so calcNextIssueId must be called once per notification, in page order.
 */
package backlog.port.adapter.persistence

import javax.inject.Inject

import backlog.domain.model.activity.{ ActivityType, ProjectActivityId }
import backlog.domain.model.issue.{ CommentId, Issue, IssueId }
import backlog.domain.model.notification._
import backlog.domain.model.project.{ ProjectId, ProjectUserId }
import backlog.domain.model.pullrequest.{ PullRequestCommentId, PullRequestId }
import backlog.domain.model.space.UserId
import backlog.port.adapter.persistence.dao.ProjectActivityNotifyDao
import backlog.port.adapter.persistence.json.ProjectActivityContentJson
import backlog.port.adapter.persistence.mysql._
import backlog.port.adapter.persistence.record.{ ProjectActivityNotifyRecord, ProjectActivityRecord }
import backlog.support.Order._
import backlog.support.{ Contexts, FlagQuery, IOContext, Pagination }
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Future

class NotificationRepositoryOnDB @Inject() (contexts: Contexts, projectActivityNotifyDao: ProjectActivityNotifyDao) extends NotificationRepository
    with LazyLogging {

  import contexts.dbOperations

  /**
   * Ids of every activity type, passed to the listing query so that no type is left out.
   */
  val allActivityTypeId = ActivityType.all.map(_.value)

  /**
   * Limits the lookup to the receiver's projects, fetches one page of notify rows joined with
   * their activities, and builds each Notification in the same order as the query returned them.
   */
  override def allNotificationOfReceiver(receiverId: UserId, pagination: Pagination)(implicit io: IOContext): Future[List[Notification]] = Future {
    val projectIds = ProjectDao.findIdsByUserId(receiverId.value)
    val notifyAndActivityList = projectActivityNotifyDao.findByReceiverId(receiverId.value, projectIds, allActivityTypeId, pagination)
    // Built once per page, before the map, because it parses every activity's content up front and
    // holds the per-activity counters that calcNextIssueId advances.
    val projectActivityIssueIdManager = ProjectActivityRelativeIdManager(notifyAndActivityList.map(_._2), receiverId, pagination, projectActivityNotifyDao)

    notifyAndActivityList.map {
      case (projectActivityNotifyRecord, projectActivityRecord) =>
        try {
          val notifyResource = NotifyResourceDao.findByProjectActivityNotifyId(projectActivityNotifyRecord.id)
          // Must run exactly once per record and in list order, because each call moves the index
          // forward for bulk-update activities.
          val issueId = projectActivityIssueIdManager.calcNextIssueId(projectActivityNotifyRecord)
          val pullRequestId = projectActivityIssueIdManager.getPullRequestId(projectActivityNotifyRecord)
          // A missing resource row counts as read, and a missing reason becomes NoReason.
          Notification(
            NotificationId(projectActivityNotifyRecord.id),
            ProjectActivityId(projectActivityRecord.id),
            projectActivityNotifyRecord.alreadyRead,
            notifyResource.map(_.alreadyRead).getOrElse(true),
            projectActivityNotifyRecord.reason.map(NotificationReason.apply).getOrElse(NotificationReason.NoReason),
            ProjectId(projectActivityRecord.projectId),
            issueId,
            notifyResource.flatMap(_.commentId).map(CommentId.apply),
            pullRequestId,
            notifyResource.flatMap(_.pullRequestCommentId).map(PullRequestCommentId.apply),
            UserId(projectActivityNotifyRecord.userId),
            UserId(projectActivityNotifyRecord.createdUserId.get),
            projectActivityNotifyRecord.created
          )
        }
        catch {
          // Logs which notify record failed and rethrows, so the whole Future fails rather than
          // returning a partial page.
          case e: Throwable =>
            logger.error(s"Notification construction failure. (projectActivityNotifyRecord.id: ${projectActivityNotifyRecord.id})")
            throw e
        }
    }
  }

  override def countByUserIdAndAlreadyRead(receiverId: UserId, alreadyRead: FlagQuery)(implicit io: IOContext): Future[Int] = Future {
    NotificationDao.countByUserIdAndAlreadyRead(receiverId.value, alreadyRead.value)
  }

  override def countNotificationOfReceiver(receiverId: UserId, alreadyRead: FlagQuery, resourceAlreadyRead: FlagQuery)(implicit io: IOContext): Future[Int] = Future {
    NotificationDao.countByUserId(receiverId.value, alreadyRead.value, resourceAlreadyRead.value)
  }

  /**
   * Counts notifications in the id window set by minId and maxId, capped by limit, by passing the
   * values straight to the DAO.
   */
  override def countNotificationOfReceiver(receiverId: UserId, minId: Option[Long], maxId: Option[Long], limit: Int)(implicit io: IOContext): Future[Int] = Future {
    NotificationDao.countByUserId(receiverId.value, minId, maxId, limit)
  }

  override def markAsRead(receiverId: UserId)(implicit io: IOContext): Future[Int] = Future {
    projectActivityNotifyDao.markAsRead(receiverId.value)
  }

  /**
   * Returns true whenever a resource row exists for this receiver and notification, whatever row
   * count markAsRead reports; false when no row matches.
   */
  override def markResourceAsRead(receiverId: UserId, notificationId: NotificationId)(implicit io: IOContext): Future[Boolean] = Future {
    val notify = NotifyResourceDao.findByProjectActivityNotifyId(receiverId.value, notificationId.value)
    notify.map { notify =>
      NotifyResourceDao.markAsRead(notify.id)
    }.isDefined
  }

  /**
   * Unlike the id-based overload, returns true only when markAsRead reports at least one changed
   * row; an unknown resource yields false.
   */
  override def markResourceAsRead(receiverId: UserId, resource: String)(implicit io: IOContext): Future[Boolean] = Future {
    val notify = NotifyResourceDao.findByResource(receiverId.value, resource)
    notify.map { notify =>
      NotifyResourceDao.markAsRead(notify.id)
    }.exists(_ > 0)
  }

  /**
   * Inserts the notify row first, because the resource row needs its generated id. The sender is
   * recorded as both creator and updater, and the created time is also used as the updated time.
   */
  override def add(notification: Notification)(implicit io: IOContext): Future[Notification] = Future {
    val projectActivityNotifyId = projectActivityNotifyDao.create(
      projectActivityId = notification.projectActivityId.value,
      userId = notification.receiver.value,
      reason = Some(notification.reason.id),
      alreadyRead = notification.alreadyRead,
      createdUserId = Some(notification.sender.value),
      created = notification.created,
      updatedUserId = Some(notification.sender.value),
      updated = notification.created
    ).id

    NotifyResourceDao.create(
      projectActivityNotifyId = projectActivityNotifyId,
      resource = NotifiedResourceName.resourceNameOf(notification),
      alreadyRead = notification.resourceAlreadyRead,
      createdUserId = Some(notification.sender.value),
      created = notification.created,
      updatedUserId = Some(notification.sender.value),
      updated = notification.created
    )

    // Returns the input with the generated notify id, leaving all other fields as given.
    notification.copy(id = NotificationId(projectActivityNotifyId))
  }

  /**
   * Finds notify ids through resource rows that match the issue's comment resource query, then
   * deletes those notify rows.
   */
  override def removeByIssue(issue: Issue)(implicit io: IOContext): Future[Unit] = Future {
    val resource = NotifiedResourceName.commentResourceQuery(issue)
    val ids = NotifyResourceDao.findProjectActivityNotifyIdsByResource(resource)
    projectActivityNotifyDao.destroyByIds(ids)
  }

  override def removeByProjectMemberId(projectUserId: ProjectUserId)(implicit io: IOContext): Future[Unit] = Future {
    val resource = NotifiedResourceName.resourceNameOfProjectMember(projectUserId.projectId, projectUserId.userId)
    val ids = NotifyResourceDao.findProjectActivityNotifyIdsByResource(resource)
    projectActivityNotifyDao.destroyByIds(ids)
  }

  /**
   * Checks membership for every user and project pair, so 3 users and 2 projects mean 6 checks.
   * Notifications tied to a membership resource are deleted only for pairs where the user is no
   * longer a member.
   */
  override def removeNotProjectUser(userIds: List[UserId], projectIds: List[ProjectId])(implicit io: IOContext): Future[Unit] = Future {
    userIds.foreach { userId =>
      projectIds.foreach { projectId =>
        if (!ProjectUserDao.isMemberOf(projectId.value, userId.value)) {
          val resource = NotifiedResourceName.resourceNameOfProjectMember(projectId, userId)
          val ids = NotifyResourceDao.findProjectActivityNotifyIdsByResource(resource)
          projectActivityNotifyDao.destroyByIds(ids)
        }
      }
    }
  }
}

object ProjectActivityRelativeIdManager {

  def apply(
    projectActivityRecords: List[ProjectActivityRecord],
    receiverId:             UserId,
    pagination:             Pagination,
    projectActivityNotifyDao:      ProjectActivityNotifyDao
  )(implicit io: IOContext): ProjectActivityRelativeIdManager =
    // Descending pages count the bulk-update index from maxId and Ascending pages count it from
    // minId.
    pagination.order match {
      case Descending => new Descending(projectActivityRecords, receiverId, pagination, projectActivityNotifyDao)
      case Ascending  => new Ascending(projectActivityRecords, receiverId, pagination, projectActivityNotifyDao)
    }

  /**
    * [[backlog.domain.model.activity.ActivityType.IssueMultiUpdated]] の情報を元に見つけた複数の idによる通知を受信日時昇順で扱うためのクラス.
    */
  class Ascending(
      projectActivityRecords: List[ProjectActivityRecord],
      receiverId:             UserId,
      pagination:             Pagination,
      projectActivityNotifyDao:      ProjectActivityNotifyDao
  )(implicit io: IOContext) extends ProjectActivityRelativeIdManager(projectActivityRecords, receiverId, pagination) {

    /** キャッシュ IssueMultipleUpdate 用. 通知ごとの Issue ID を求めるためのもの. */
    private var ascendingIndexCacheByProjectActivityIdForIssueMultipleUpdate = Map[Long, Int]()

    /**
     * For an IssueMultiUpdated activity, one activity links several issues, and each of its
     * notifications maps to the next surviving issue. The first time an activity is seen on a
     * page, the index starts at the receiver's count of notifications for it with id up to minId,
     * or 0 without minId. For example, with surviving ids [10, 11, 12] and no minId, the first
     * notification gets 10 and the second gets 11. Other types use the first linked issue, or
     * None.
     */
    override def calcNextIssueId(projectActivityNotifyRecord: ProjectActivityNotifyRecord): Option[IssueId] =
      try {
        val (activity, content) = activityAndContentByActivityId(projectActivityNotifyRecord.projectActivityId)

        if (activity.activityType == ActivityType.IssueMultiUpdated.value) {
          val newIndex = ascendingIndexCacheByProjectActivityIdForIssueMultipleUpdate.get(activity.id) match {
            case Some(previousIndex) =>
              previousIndex + 1
            case None =>
              pagination.minId.map { id =>
                projectActivityNotifyDao.countLessEqualByProjectActivityId(activity.id, receiverId.value, id)
              }.getOrElse(0)
          }
          // Saved so that the next notification of the same activity on this page takes the
          // following issue.
          ascendingIndexCacheByProjectActivityIdForIssueMultipleUpdate += (activity.id -> newIndex)

          // Deleted issues are dropped before indexing, so positions count only issues that still
          // exist.
          val existingIssueIds = content.linkedIssueIds.filter(issueId => !removedIssueIds.contains(issueId.value))
          Some(existingIssueIds(newIndex))
        }
        else {
          content.linkedIssueIds.headOption
        }
      }
      catch {
        // Logs the notify id and rethrows, including when the index falls outside the surviving
        // ids.
        case e: Throwable =>
          logger.error(s"Notification construction failure. (projectActivityNotifyRecord.id: ${projectActivityNotifyRecord.id})")
          throw e
      }
  }

  /**
    * [[backlog.domain.model.activity.ActivityType.IssueMultiUpdated]] の情報を元に見つけた複数の idによる通知を受信日時降順で扱うためのクラス.
    */
  class Descending(
      projectActivityRecords: List[ProjectActivityRecord],
      receiverId:             UserId,
      pagination:             Pagination,
      projectActivityNotifyDao:      ProjectActivityNotifyDao
  )(implicit io: IOContext) extends ProjectActivityRelativeIdManager(projectActivityRecords, receiverId, pagination) {

    /** キャッシュ IssueMultipleUpdate 用. 通知ごとの Issue ID を求めるためのもの. */
    private var descendingIndexCacheByProjectActivityIdForIssueMultipleUpdate = Map[Long, Int]()

    /**
     * Mirror of the ascending case. The start index comes from the count of notifications with id
     * at least maxId, and issues are taken from the end of the list. For example, with surviving
     * ids [10, 11, 12] and no maxId, index 0 maps to position 2 (issue 12), then index 1 maps to
     * issue 11.
     */
    override def calcNextIssueId(projectActivityNotifyRecord: ProjectActivityNotifyRecord): Option[IssueId] =
      try {
        val (activity, content) = activityAndContentByActivityId(projectActivityNotifyRecord.projectActivityId)

        if (activity.activityType == ActivityType.IssueMultiUpdated.value) {
          val newIndex = descendingIndexCacheByProjectActivityIdForIssueMultipleUpdate.get(activity.id) match {
            case Some(previousIndex) =>
              previousIndex + 1
            case None =>
              pagination.maxId.map { id =>
                projectActivityNotifyDao.countGreaterEqualByProjectActivityId(activity.id, receiverId.value, id)
              }.getOrElse(0)
          }
          descendingIndexCacheByProjectActivityIdForIssueMultipleUpdate += (activity.id -> newIndex)

          val existingIssueIds = content.linkedIssueIds.filter(issueId => !removedIssueIds.contains(issueId.value))
          // Converts the descending index into a position from the end, so index 0 is the last
          // surviving issue.
          Some(existingIssueIds((existingIssueIds.length - newIndex) - 1))
        }
        else {
          content.linkedIssueIds.headOption
        }
      }
      catch {
        case e: Throwable =>
          logger.error(s"Notification construction failure. (projectActivityNotifyRecord.id: ${projectActivityNotifyRecord.id})")
          throw e
      }
  }

}

/**
  * 複数の [[backlog.domain.model.activity.ProjectActivity]] による [[Notification]] に対する関連IDを管理するためのベースクラス.
  * @param projectActivityRecords 複数のアクティビティレコード
  */
sealed abstract class ProjectActivityRelativeIdManager(
    projectActivityRecords: List[ProjectActivityRecord],
    receiverId:             UserId,
    pagination:             Pagination
)(implicit io: IOContext) extends LazyLogging {

  /**
    * [[backlog.domain.model.activity.ProjectActivity]] 取得用関数.
    */
  protected val activityAndContentByActivityId = projectActivityRecords.groupBy(_.id).map {
    // Parses each activity's content once, keyed by activity id, so later per-notification lookups
    // do no parsing. A parse failure is logged with the activity id and rethrown, which stops the
    // manager from being built.
    case (id, records) =>
      try {
        val record = records.head // projectActivityId で group by しているのでこの中に複数レコードがあることはありえない.
        id -> (record, ProjectActivityContentJson.read(record).content)
      }
      catch {
        case e: Throwable =>
          logger.error(s"Activity contents conversion failure. (projectActivityRecord.id: $id)")
          throw e
      }
  }

  /**
    * 削除済み Issue 一覧.
    *
    * [[backlog.domain.model.activity.ActivityType.IssueMultiUpdated]] にて削除済みの Issue はスキップするためのもの.
    */
  protected val removedIssueIds: List[Int] = {
    // IssueMultiUpdated のアクティビティに含まれる Issue ID のみを対象に、存在確認を一度だけ行う.
    val needToCheckExistingIds = activityAndContentByActivityId
      .filter { case (_, (record, _)) => record.activityType == ActivityType.IssueMultiUpdated.value
      }.flatMap {
        // Only bulk-update activities contribute ids, because only they are indexed in a way that
        // deleted issues would shift.
        case (_, (_, content)) => content.linkedIssueIds
      }
      .toList
      .map(_.value)
      .distinct

    // One query covers the whole page: the ids that IssueDao does not return are treated as
    // deleted.
    needToCheckExistingIds.diff(IssueDao.findIdsByIds(needToCheckExistingIds))
  }

  /**
   * Implementations carry per-page counters, so results depend on how many calls came before for
   * the same activity.
   */
  def calcNextIssueId(projectActivityNotifyRecord: ProjectActivityNotifyRecord): Option[IssueId]

  /**
   * Takes the first pull request linked by the notification's activity, or None when the activity
   * links none.
   */
  def getPullRequestId(projectActivityNotifyRecord: ProjectActivityNotifyRecord): Option[PullRequestId] =
    activityAndContentByActivityId(projectActivityNotifyRecord.projectActivityId)._2.linkedPullRequestIds.headOption
}
