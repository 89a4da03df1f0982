/*
 * Integration tests of NotificationRepositoryOnDB, on MariaDB and on PostgreSQL. On MariaDB each
 * test builds a Scene: a project with two member users and a sender. Activities are stored through
 * ProjectActivityRepositoryOnDB, and notifications are added a few minutes apart so their order is
 * known. The tests check listing and paging by id bounds, marking read per notification and per
 * resource, removal by issue and by membership, and the notified users of an activity or comment.
 * The PostgreSQL test inserts its project and members by SQL and runs the whole job inside one
 * transaction, reusing issueContent from the companion object.
 */
package backlog.port.adapter.persistence

import backlog.TestServers
import backlog.TestServers.{ await, io, unique }
import backlog.domain.model.activity._
import backlog.domain.model.issue.{ Comment, CommentId, IssueId }
import backlog.domain.model.notification._
import backlog.domain.model.project.{ ProjectId, ProjectUserId }
import backlog.domain.model.space.{ User, UserId }
import backlog.infrastructure.jdbc.IOContextOnJDBC
import backlog.infrastructure.json.JsonFixture
import backlog.port.adapter.persistence.IssueFixtures._
import backlog.port.adapter.persistence.NotificationRepositoryOnDBTest.issueContent
import backlog.support.{ FlagQuery, IOContext, Order, Pagination, PaginationQuery }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scalikejdbc._

/**
 * Notifications through NotificationRepositoryOnDB and the MariaDB ProjectActivityNotifyDao, on the
 * session of the caller's IOContext (MariaDB here).
 */
class NotificationRepositoryOnMariaDBTest {

  private lazy val repo: NotificationRepositoryOnDB = instance[NotificationRepositoryOnDB]

  protected class Scene {
    val p = project()
    /**
     * The sender is not made a member; only receiver and other are.
     */
    val (receiver, other, sender) = (user(p.spaceId), user(p.spaceId), user(p.spaceId))
    Seq(receiver, other).foreach(member(p, _))
    /**
     * A fresh id with no stored issue behind it; the notifications only refer to it.
     */
    val issueId = IssueId(unique())

    /**
     * Stores an activity whose kind follows the content. Issue content makes a commented activity,
     * multi-update content a multi-updated one, and any other content a project-user-added one.
     */
    def activity(content: ProjectActivityContent = issueContent(issueId), project: ProjectId = p.id): ProjectActivity = {
      await(instance[ProjectActivityRepositoryOnDB].add(content match {
        case c: ProjectActivityIssueContent             => ProjectActivityIssueCommented(ProjectActivityId(0), project, c, Some(sender.id), now, None, now)
        case c: ProjectActivityIssueMultiUpdateContent  => ProjectActivityIssueMultiUpdated(ProjectActivityId(0), project, c, Some(sender.id), now, None, now)
        case c                                          => ProjectActivityProjectUserAdded(ProjectActivityId(0), project, c, Some(sender.id), now, None, now)
      }))
    }
    /**
     * Adds a notification from sender, unread in both flags. It is dated now plus the given
     * minutes, so tests control which notification is newer.
     */
    def send(a: ProjectActivity, issue: Option[IssueId], comment: Option[CommentId] = None, minutes: Int = 0,
      to: User = receiver): Notification = await(repo.add(Notification(NotificationId(0), a.id, alreadyRead = false,
      resourceAlreadyRead = false, NotificationReason(2), a.projectId, issue, comment, None, None, to.id, sender.id, now.plusMinutes(minutes))))
    def listed(pagination: Pagination = PaginationQuery(), of: User = receiver): List[Notification] =
      await(repo.allNotificationOfReceiver(of.id, pagination))
  }

  @Test def notificationsOfTheReceiversProjectsAreListedNewestFirstWithTheirResources(): Unit = {
    val s = new Scene
    import s._
    val a = activity()
    val older = send(a, Some(issueId), Some(CommentId(7)), minutes = -2)
    val newer = send(a, Some(issueId), minutes = -1)
    send(a, Some(issueId), to = other)
    // The ones sent to other, and into a new project that receiver is not a member of, never show
    // in receiver's list.
    send(activity(project = project(Some(p.space)).id), None)
    assertTrue(older.id.value > 0)
    assertEquals(List(newer, older), listed())
    assertEquals(List(older, newer), listed(PaginationQuery(order = Order.Ascending)))
    assertEquals(List(newer), listed(PaginationQuery(count = 1)))
    // offset is an exclusive upper id bound under the default descending order, so from newer's id
    // only older is left.
    assertEquals(List(older), listed(PaginationQuery(offset = Some(newer.id.value))))
    // since is an exclusive lower id bound, so above older only newer is left.
    assertEquals(List(newer), listed(PaginationQuery(since = Some(older.id.value))))
    // Both bounds together leave the empty range between the two ids.
    assertEquals(Nil, listed(PaginationQuery(since = Some(newer.id.value), offset = Some(older.id.value))))
  }

  @Test def markAsReadMarksEveryNotificationOfTheReceiver(): Unit = {
    val s = new Scene
    import s._
    val a = activity()
    Seq(-1, 0).foreach(m => send(a, Some(issueId), minutes = m))
    send(a, Some(issueId), to = other)
    // markAsRead returns how many it marked: the receiver's two, not the one sent to other.
    assertEquals(2, await(repo.markAsRead(receiver.id)))
    assertEquals(List(true, true), listed().map(_.alreadyRead))
    assertEquals(List(false), listed(of = other).map(_.alreadyRead))
  }

  @Test def notificationsOfAMultiUpdateTakeItsIssuesInTurn(): Unit = {
    val s = new Scene
    import s._
    val issues = (1 to 3).map(n => await(instance[IssueRepositoryOnDB].add(issue(p, s"i$n", sender))).id)
    val a = activity(ProjectActivityIssueMultiUpdateContent(1L, "", issues.map(i => MultiUpdateLink(i, 1, "t", None)), Nil))
    // Three notifications of the same activity, with no issue of their own, at minutes 1, 2 and 3.
    val Seq(first, _, last) = (1 to 3).map(m => send(a, None, minutes = m))
    def issuesOf(pagination: PaginationQuery) = listed(pagination).map(_.issueId.get)
    // Each notification takes the issue of the link at its own position, so newest first gives the
    // issues reversed. The bounds then drop the first or last one, as with single issues.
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
    // Only the notifications about issueId go; kept is about another issue.
    await(repo.removeByIssue(issue(p, "x", sender).copy(id = issueId)))
    assertEquals(List(kept.id), listed().map(_.id))

    // the notifications about being a member, of the users that are not members any more
    val edit = activity(ProjectActivityEditMemberContent(Nil, Nil, Some("")))
    val mine = send(edit, None, minutes = 1)
    send(edit, None, to = other)
    DB.autoCommit { implicit s => sql"delete from project_user where user_id = ${other.id.value}".update.apply() }
    // Of the two users only other has left p, so only other's notification goes, and receiver
    // keeps mine.
    await(repo.removeNotProjectUser(List(receiver.id, other.id), List(p.id)))
    // other is made a member again so that the empty list below comes from the removal, not from
    // listing keeping only the receiver's projects.
    member(p, other)
    assertEquals(List(mine.id, kept.id), listed().map(_.id))
    assertEquals(Nil, listed(of = other))
    // Removing by receiver's membership of p takes mine but leaves kept, the issue comment
    // notification.
    await(repo.removeByProjectMemberId(ProjectUserId(p.id, receiver.id)))
    assertEquals(List(kept.id), listed().map(_.id))
  }

  @Test def readAndUnreadAreCountedPerNotificationAndPerResource(): Unit = {
    val s = new Scene
    import s._
    val a = activity()
    val first = send(a, Some(issueId), Some(CommentId(1)))
    val second = send(a, Some(issueId), minutes = 1)
    // The triple holds the receiver's unread notifications, unread resources and read resources.
    def counts = (await(repo.countByUserIdAndAlreadyRead(receiver.id, FlagQuery.False)),
      await(repo.countNotificationOfReceiver(receiver.id, FlagQuery.Both, FlagQuery.False)),
      await(repo.countNotificationOfReceiver(receiver.id, FlagQuery.Both, FlagQuery.True)))
    assertEquals((2, 2, 0), counts)
    // Marking someone else's notification returns false and changes nothing.
    assertFalse(await(repo.markResourceAsRead(other.id, first.id)))
    assertTrue(await(repo.markResourceAsRead(receiver.id, first.id)))
    // A resource can also be named by resourceNameOf. Both of the receiver's resources are now
    // read, yet neither notification is.
    assertTrue(await(repo.markResourceAsRead(receiver.id, NotifiedResourceName.resourceNameOf(second))))
    assertFalse(await(repo.markResourceAsRead(other.id, NotifiedResourceName.resourceNameOf(second))))
    assertEquals((2, 0, 2), counts)
    assertEquals(List(true, true), listed().map(_.resourceAlreadyRead))
    await(repo.markAsRead(receiver.id))
    // markAsRead clears the unread count but leaves the resource counts as they were.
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
    // Both users notified of the activity come back, receiver first, with receiver's resource read
    // after the mark above.
    assertEquals(List((receiver.id, true), (other.id, false)),
      await(notified.allNotifiedOfProjectActivity(a.id)).map(n => (n.receiver.id, n.resourceAlreadyRead)))
    val comment = Comment(CommentId(5), issueId, p.id, None, Nil, None, now, None, now)
    // Only the notification carrying comment 5 belongs to the comment. It comes back with its own
    // flags and the receiver.
    assertEquals(List(NotifiedUser(toReceiver.id, alreadyRead = false, resourceAlreadyRead = true, NotificationReason(2), receiver)),
      await(notified.allNotifiedUserOfComment(comment)))
  }
}

object NotificationRepositoryOnDBTest {
  /**
   * Issue activity content for the given issue, with every other field empty or a fixed value.
   */
  def issueContent(id: IssueId) = ProjectActivityIssueContent(id, 1, "s", "", None, None, None, None, None, Nil, Nil,
    Nil, None, None, None, None, None, Nil, None, Nil, Nil, Nil, None)
}

/**
 * With usePostgres and an IOContext on the 'postgres pool, the whole notification job runs on
 * PostgreSQL: the activity, the notifications and their resources, and the memberships they are
 * listed by.
 */
class NotificationRepositoryOnPostgreSQLTest {

  /**
   * An injector configured for PostgreSQL, which supplies every repository of the test.
   */
  private val injector = TestServers.injectorWith("backlog.usePostgres = true")

  /** In a transaction of the caller on PostgreSQL, which every statement of the job must join. */
  @Test def theNotificationJobRunsOnPostgreSQL(): Unit = NamedDB('postgres).localTx { implicit tx =>
    // Every repository call below takes this io, so its statements run in tx. They see the project
    // rows inserted just before, even though those are not yet committed.
    implicit val io: IOContext = IOContextOnJDBC(tx)
    val repo = injector.getInstance(classOf[NotificationRepositoryOnDB])
    val (receiver, other, sender) = (UserId(unique()), UserId(unique()), UserId(unique()))
    // the project and its members on PostgreSQL
    val projectId = ProjectId(sql"""INSERT INTO project (space_id, project_key, disabled, name, archived,
      created, updated) VALUES (1, 'PG', 0, 'PG', false, $now, $now)""".updateAndReturnGeneratedKey.apply().toInt)
    // Memberships are needed because listing keeps only the receiver's projects.
    Seq(receiver, other).foreach(u =>
      sql"INSERT INTO project_user (project_id, user_id, created, updated) VALUES (${projectId.value}, ${u.value}, $now, $now)".update.apply())
    val issueId = IssueId(unique())
    val a = await(injector.getInstance(classOf[ProjectActivityRepositoryOnDB]).add(
      ProjectActivityIssueCommented(ProjectActivityId(0), projectId, issueContent(issueId), Some(sender), now, None, now)))
    def send(to: UserId, comment: Int) = await(repo.add(Notification(NotificationId(0), a.id, alreadyRead = false,
      resourceAlreadyRead = false, NotificationReason(2), projectId, Some(issueId), Some(CommentId(comment)), None, None, to, sender, now)))
    def listed(of: UserId) = await(repo.allNotificationOfReceiver(of, PaginationQuery()))
    def counts = (await(repo.countByUserIdAndAlreadyRead(receiver, FlagQuery.False)),
      await(repo.countNotificationOfReceiver(receiver, FlagQuery.Both, FlagQuery.False)),
      await(repo.countNotificationOfReceiver(receiver, FlagQuery.Both, FlagQuery.True)))

    val (mine, theirs) = (send(receiver, 1), send(other, 2))
    assertEquals((List(mine), List(theirs)), (listed(receiver), listed(other)))
    assertEquals((1, 1, 0), counts)
    // As on MariaDB, marking another user's notification returns false and the counts stay.
    assertFalse(await(repo.markResourceAsRead(other, mine.id)))
    assertTrue(await(repo.markResourceAsRead(receiver, mine.id)))
    assertEquals((1, 0, 1), counts)
    // markAsRead reports the single unread notification it marked.
    assertEquals(1, await(repo.markAsRead(receiver)))
    assertEquals((0, 0, 1), counts)
    assertEquals(List((true, true)), listed(receiver).map(n => (n.alreadyRead, n.resourceAlreadyRead)))
    // JsonFixture.issue takes the test's issue and project ids. removeByIssue then clears the
    // notifications of both users.
    await(repo.removeByIssue(JsonFixture.issue.copy(id = issueId, projectId = projectId)))
    assertEquals((Nil, Nil), (listed(receiver), listed(other)))
  }
}
