package backlog.port.adapter.persistence

import backlog.TestServers
import backlog.TestServers.{ await, io, unique }
import backlog.domain.model.activity._
import backlog.domain.model.issue.{ Comment, CommentId, IssueId }
import backlog.domain.model.notification._
import backlog.domain.model.project.{ ProjectId, ProjectUserId }
import backlog.domain.model.space.User
import backlog.port.adapter.persistence.IssueFixtures._
import backlog.port.adapter.persistence.mysql.ProjectActivityDao
import backlog.support.{ FlagQuery, Order, Pagination, PaginationQuery }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scalikejdbc._

/**
 * Notifications through NotificationRepositoryOnDB with one of the two ProjectActivityNotifyDao that
 * DefaultModule.bindDao chooses by usePostgres, each on its own database. The resources of
 * notifications stay in MariaDB whatever the DAO.
 */
abstract class NotificationRepositoryOnDBTest {

  protected def repo: NotificationRepositoryOnDB
  /** Puts the activity where the DAO reads activities. */
  protected def stored(activity: ProjectActivity): Unit = ()

  protected class Scene {
    val p = project()
    val (receiver, other, sender) = (user(p.spaceId), user(p.spaceId), user(p.spaceId))
    Seq(receiver, other).foreach(member(p, _))
    val issueId = IssueId(unique())

    def activity(content: ProjectActivityContent = issueContent(issueId), project: ProjectId = p.id): ProjectActivity = {
      val a = await(instance[ProjectActivityRepositoryOnDB].add(content match {
        case c: ProjectActivityIssueContent             => ProjectActivityIssueCommented(ProjectActivityId(0), project, c, Some(sender.id), now, None, now)
        case c: ProjectActivityIssueMultiUpdateContent  => ProjectActivityIssueMultiUpdated(ProjectActivityId(0), project, c, Some(sender.id), now, None, now)
        case c                                          => ProjectActivityProjectUserAdded(ProjectActivityId(0), project, c, Some(sender.id), now, None, now)
      }))
      stored(a)
      a
    }
    def send(a: ProjectActivity, issue: Option[IssueId], comment: Option[CommentId] = None, minutes: Int = 0,
      to: User = receiver): Notification = await(repo.add(Notification(NotificationId(0), a.id, alreadyRead = false,
      resourceAlreadyRead = false, NotificationReason(2), a.projectId, issue, comment, None, None, to.id, sender.id, now.plusMinutes(minutes))))
    def listed(pagination: Pagination = PaginationQuery(), of: User = receiver): List[Notification] =
      await(repo.allNotificationOfReceiver(of.id, pagination))
  }

  protected def issueContent(id: IssueId) = ProjectActivityIssueContent(id, 1, "s", "", None, None, None, None, None, Nil, Nil,
    Nil, None, None, None, None, None, Nil, None, Nil, Nil, Nil, None)

  @Test def notificationsOfTheReceiversProjectsAreListedNewestFirstWithTheirResources(): Unit = {
    val s = new Scene
    import s._
    val a = activity()
    val older = send(a, Some(issueId), Some(CommentId(7)), minutes = -2)
    val newer = send(a, Some(issueId), minutes = -1)
    send(a, Some(issueId), to = other)
    send(activity(project = project(Some(p.space)).id), None)
    assertTrue(older.id.value > 0)
    assertEquals(List(newer, older), listed())
    assertEquals(List(older, newer), listed(PaginationQuery(order = Order.Ascending)))
    assertEquals(List(newer), listed(PaginationQuery(count = 1)))
    assertEquals(List(older), listed(PaginationQuery(offset = Some(newer.id.value))))
    assertEquals(List(newer), listed(PaginationQuery(since = Some(older.id.value))))
    assertEquals(Nil, listed(PaginationQuery(since = Some(newer.id.value), offset = Some(older.id.value))))
  }

  @Test def markAsReadMarksEveryNotificationOfTheReceiver(): Unit = {
    val s = new Scene
    import s._
    val a = activity()
    Seq(-1, 0).foreach(m => send(a, Some(issueId), minutes = m))
    send(a, Some(issueId), to = other)
    assertEquals(2, await(repo.markAsRead(receiver.id)))
    assertEquals(List(true, true), listed().map(_.alreadyRead))
    assertEquals(List(false), listed(of = other).map(_.alreadyRead))
  }

  @Test def notificationsOfAMultiUpdateTakeItsIssuesInTurn(): Unit = {
    val s = new Scene
    import s._
    val issues = (1 to 3).map(n => await(instance[IssueRepositoryOnDB].add(issue(p, s"i$n", sender))).id)
    val a = activity(ProjectActivityIssueMultiUpdateContent(1L, "", issues.map(i => MultiUpdateLink(i, 1, "t", None)), Nil))
    val Seq(first, _, last) = (1 to 3).map(m => send(a, None, minutes = m))
    def issuesOf(pagination: PaginationQuery) = listed(pagination).map(_.issueId.get)
    assertEquals(issues.reverse, issuesOf(PaginationQuery()))
    assertEquals(issues.reverse.tail, issuesOf(PaginationQuery(offset = Some(last.id.value))))
    assertEquals(issues, issuesOf(PaginationQuery(order = Order.Ascending)))
    assertEquals(issues.tail, issuesOf(PaginationQuery(order = Order.Ascending, since = Some(first.id.value))))
  }

  @Test def notificationsAreRemovedByIssueAndByMembership(): Unit = {
    val s = new Scene
    import s._
    val a = activity()
    val otherIssue = IssueId(unique())
    send(a, Some(issueId), Some(CommentId(1)))
    val kept = send(a, Some(otherIssue), Some(CommentId(2)))
    await(repo.removeByIssue(issue(p, "x", sender).copy(id = issueId)))
    assertEquals(List(kept.id), listed().map(_.id))

    // the notifications about being a member, of the users that are not members any more
    val edit = activity(ProjectActivityEditMemberContent(Nil, Nil, Some("")))
    val mine = send(edit, None, minutes = 1)
    send(edit, None, to = other)
    DB.autoCommit { implicit s => sql"delete from project_user where user_id = ${other.id.value}".update.apply() }
    await(repo.removeNotProjectUser(List(receiver.id, other.id), List(p.id)))
    member(p, other)
    assertEquals(List(mine.id, kept.id), listed().map(_.id))
    assertEquals(Nil, listed(of = other))
    await(repo.removeByProjectMemberId(ProjectUserId(p.id, receiver.id)))
    assertEquals(List(kept.id), listed().map(_.id))
  }
}

/** The MariaDB DAO; here the notifications are also where the other notification DAOs count and join them. */
class NotificationRepositoryOnMariaDBTest extends NotificationRepositoryOnDBTest {

  protected lazy val repo: NotificationRepositoryOnDB = instance[NotificationRepositoryOnDB]

  @Test def readAndUnreadAreCountedPerNotificationAndPerResource(): Unit = {
    val s = new Scene
    import s._
    val a = activity()
    val first = send(a, Some(issueId), Some(CommentId(1)))
    val second = send(a, Some(issueId), minutes = 1)
    def counts = (await(repo.countByUserIdAndAlreadyRead(receiver.id, FlagQuery.False)),
      await(repo.countNotificationOfReceiver(receiver.id, FlagQuery.Both, FlagQuery.False)),
      await(repo.countNotificationOfReceiver(receiver.id, FlagQuery.Both, FlagQuery.True)))
    assertEquals((2, 2, 0), counts)
    assertFalse(await(repo.markResourceAsRead(other.id, first.id)))
    assertTrue(await(repo.markResourceAsRead(receiver.id, first.id)))
    assertTrue(await(repo.markResourceAsRead(receiver.id, NotifiedResourceName.resourceNameOf(second))))
    assertFalse(await(repo.markResourceAsRead(other.id, NotifiedResourceName.resourceNameOf(second))))
    assertEquals((2, 0, 2), counts)
    assertEquals(List(true, true), listed().map(_.resourceAlreadyRead))
    await(repo.markAsRead(receiver.id))
    assertEquals((0, 0, 2), counts)
    assertEquals(2, await(repo.countByUserIdAndAlreadyRead(receiver.id, FlagQuery.Both)))
    assertEquals(1, await(repo.countNotificationOfReceiver(receiver.id, Some(second.id.value), None, 10)))
  }

  @Test def notifiedUsersOfAnActivityAndOfAComment(): Unit = {
    val s = new Scene
    import s._
    val a = activity()
    val toReceiver = send(a, Some(issueId), Some(CommentId(5)))
    send(a, Some(issueId), Some(CommentId(6)), to = other)
    await(repo.markResourceAsRead(receiver.id, toReceiver.id))
    val notified = instance[NotifiedUserRepositoryOnDB]
    assertEquals(List((receiver.id, true), (other.id, false)),
      await(notified.allNotifiedOfProjectActivity(a.id)).map(n => (n.receiver.id, n.resourceAlreadyRead)))
    val comment = Comment(CommentId(5), issueId, p.id, None, Nil, None, now, None, now)
    assertEquals(List(NotifiedUser(toReceiver.id, alreadyRead = false, resourceAlreadyRead = true, NotificationReason(2), receiver)),
      await(notified.allNotifiedUserOfComment(comment)))
  }
}

/**
 * The PostgreSQL DAO (which keeps the notifications and a copy of the activities in PostgreSQL).
 * Its notification ids start far above MariaDB's, as the resources of both stay in MariaDB.
 */
class NotificationRepositoryOnPostgreSQLTest extends NotificationRepositoryOnDBTest {

  protected lazy val repo: NotificationRepositoryOnDB = {
    NamedDB('postgres).autoCommit { implicit s =>
      sql"select setval('project_activity_notify_id_seq', greatest((select last_value from project_activity_notify_id_seq), 1000000000000))"
        .map(_.long(1)).single.apply()
    }
    TestServers.injectorWith("backlog.usePostgres = true").getInstance(classOf[NotificationRepositoryOnDB])
  }

  override protected def stored(activity: ProjectActivity): Unit = {
    val r = ProjectActivityDao.find(activity.id.value).get
    NamedDB('postgres).autoCommit { implicit s =>
      sql"""insert into project_activity (id, project_id, type, content_json, created_user_id, created, updated_user_id, updated)
            values (${r.id}, ${r.projectId}, ${r.activityType}, ${r.contentJson}, ${r.createdUserId}, ${r.created}, ${r.updatedUserId}, ${r.updated})"""
        .update.apply()
    }
  }

  @Test def theNotificationsAreInPostgreSQL(): Unit = {
    val s = new Scene
    import s._
    val n = send(activity(), Some(issueId))
    def userIdOf(db: NamedDB) = db.readOnly { implicit session =>
      sql"select user_id from project_activity_notify where id = ${n.id.value}".map(_.int(1)).single.apply()
    }
    assertEquals(Some(receiver.id.value), userIdOf(NamedDB('postgres)))
    assertEquals(None, userIdOf(NamedDB(ConnectionPool.DEFAULT_NAME)))
  }
}
